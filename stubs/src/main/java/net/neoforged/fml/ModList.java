// Stand-in for NeoForge's ModList: the mods of the META-INF/neoforge.mods.toml files on the class path, and the NeroEconomy stand-in, once launched.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import standin.ModsToml;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static volatile ModList instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        Map<String, String> found = ModsToml.versions("META-INF/neoforge.mods.toml");
        found.put(SiblingEconomy.MOD_ID, SiblingEconomy.VERSION);
        found.forEach((id, version) -> mods.put(id, new ModContainer(new IModInfo() {
            @Override public String getModId() { return id; }
            @Override public String getVersion() { return version; }
        })));
    }

    /** Stand-in only: the host starts NeoForge on this side with this game folder. */
    public static synchronized ModList launch(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.gameDir = gameDir;
        instance = new ModList();
        return instance;
    }

    public static ModList get() {
        ModList list = instance;
        // Before launch has run, this stub throws, unlike NeoForge's ModList.get(), which returns
        // its static instance unchecked and so gives null before mods are loaded.
        if (list == null) throw new IllegalStateException("NeoForge is not the running loader");
        return list;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }
}
