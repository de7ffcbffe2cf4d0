// Stand-in for Minecraft's FeatureFlags: only the vanilla flag set.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlags {
    private FeatureFlags() {}

    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("minecraft:vanilla"));
}
