/*
 * Answers platform questions for Fabric. Most answers come from the FabricLoader instance captured
 * when this object is created; each method makes one loader call.
 */
package za.co.weldedor.neroarcade.fabric;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.platform.PlatformInfo;

/** {@link PlatformInfo} on Fabric; loads only where Fabric runs ({@link FabricLoader#getInstance()}). */
public final class FabricPlatformInfo implements PlatformInfo {
    private final FabricLoader loader = FabricLoader.getInstance();

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return loader.isDevelopmentEnvironment();
    }

    @Override
    public boolean isClient() {
        return loader.getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public String getModVersion() {
        // If no mod container has MOD_ID, the result is "unknown" rather than an error. Otherwise
        // it is the friendly string of the metadata version.
        return loader.getModContainer(NeroArcadeCommon.MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public boolean isModLoaded(String modId) {
        return loader.isModLoaded(modId);
    }

    @Override
    public List<String> getLoadedModIds() {
        // Maps each mod container the loader reports to its metadata id, returned as an
        // unmodifiable list.
        return loader.getAllMods().stream().map(mod -> mod.getMetadata().getId()).toList();
    }

    @Override
    public Path getConfigDir() {
        return loader.getConfigDir();
    }
}
