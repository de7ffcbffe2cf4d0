// Stand-in for Minecraft's RegistryAccess: the registry lookup a level hands to value I/O (no data-driven registries here).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
