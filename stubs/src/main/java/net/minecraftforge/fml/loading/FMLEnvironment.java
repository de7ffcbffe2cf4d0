// Stand-in for Forge's FMLEnvironment: the physical side the game runs as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by {@link net.minecraftforge.fml.ModList#launch}. */
    public static volatile Dist dist = Dist.DEDICATED_SERVER;
    public static final boolean production = !Boolean.getBoolean("forge.development");

    private FMLEnvironment() {}
}
