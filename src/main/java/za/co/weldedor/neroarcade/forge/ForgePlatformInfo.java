/*
 * Answers platform questions for Forge. It uses the ModList captured when this object is created,
 * plus static state in FMLEnvironment and FMLPaths; each method is a single lookup.
 */
package za.co.weldedor.neroarcade.forge;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.platform.PlatformInfo;

/** {@link PlatformInfo} on Forge; loads only where Forge runs ({@link ModList#get()}). */
public final class ForgePlatformInfo implements PlatformInfo {
    private final ModList mods = ModList.get();

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // FMLEnvironment.production is false in development runs, so its negation reports a
        // development environment.
        return !FMLEnvironment.production;
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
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
        // Maps each mod info in the list to its mod id, returned as an unmodifiable list.
        return mods.getMods().stream().map(IModInfo::getModId).toList();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }
}
