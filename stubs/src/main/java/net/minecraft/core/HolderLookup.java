// Stand-in for Minecraft's HolderLookup: only its Provider type, passed to block-entity update tags and value I/O.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Empty here; Minecraft's Provider looks up registries by key.
     */
    interface Provider {
    }
}
