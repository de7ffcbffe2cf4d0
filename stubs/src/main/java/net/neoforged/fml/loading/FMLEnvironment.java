// Stand-in for NeoForge's FMLEnvironment: the physical side the game runs as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Stand-in only: set by {@link net.neoforged.fml.ModList#launch}. */
    public static volatile Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}

    public static Dist getDist() {
        return dist;
    }

    public static boolean isProduction() {
        return !Boolean.getBoolean("neoforge.development");
    }
}
