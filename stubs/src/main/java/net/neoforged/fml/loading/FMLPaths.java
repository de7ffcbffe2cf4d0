// Stand-in for NeoForge's FMLPaths: the config folder inside the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    /** Stand-in only: the game folder, set by {@link net.neoforged.fml.ModList#launch}. */
    public static volatile Path gameDir = Path.of(".");

    public Path get() {
        return gameDir.resolve("config");
    }
}
