/*
 * Registers each of the four modifier singletons with ModuleRegistry through one static call. The
 * class only has a private constructor.
 */
package za.co.weldedor.neroarcade.module.pack.modifier;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/** Registers the shipped modifier modules. */
public final class ModifierPack {
    private ModifierPack() {}

    public static void registerAll() {
        ModuleRegistry.register(FogModifier.INSTANCE);
        ModuleRegistry.register(LowGravityModifier.INSTANCE);
        ModuleRegistry.register(MirrorModifier.INSTANCE);
        ModuleRegistry.register(WrapAroundModifier.INSTANCE);
    }
}
