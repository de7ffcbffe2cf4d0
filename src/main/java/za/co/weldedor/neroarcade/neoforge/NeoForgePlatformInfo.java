/*
 * Answers platform questions for NeoForge. It uses the ModList captured when this object is
 * created, plus FMLEnvironment and FMLPaths; each method is a single lookup.
 */
package za.co.weldedor.neroarcade.neoforge;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.platform.PlatformInfo;

/** {@link PlatformInfo} on NeoForge; loads only where NeoForge runs ({@link ModList#get()}). */
public final class NeoForgePlatformInfo implements PlatformInfo {
    private final ModList mods = ModList.get();

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // isProduction is false in development runs, so its negation reports a development
        // environment.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean isClient() {
        // The dist is the side being run, so this is false on a dedicated server.
        return FMLEnvironment.getDist() == Dist.CLIENT;
    }

    @Override
    public String getModVersion() {
        // If no container has MOD_ID, the result is "unknown". Otherwise it is the mod info's
        // version as text.
        return mods.getModContainerById(NeroArcadeCommon.MOD_ID)
                .map(mod -> mod.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String modId) {
        return mods.isLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        // Maps each mod info to its id, returned as an unmodifiable list.
        return mods.getMods().stream().map(IModInfo::getModId).toList();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
