// Stand-in for Fabric API's KeyMappingHelper: key mappings the client's controls list holds.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /** The stand-in's mappings are listed in {@link KeyMapping#ALL} when made; this hands the mapping back. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // No duplicate check here; Fabric API throws on a second registration.
        return mapping;
    }
}
