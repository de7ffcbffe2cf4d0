package za.co.weldedor.neroarcade.module.pack.control;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/**
 * The built-in input schemes registered by this pack: the
 * {@link OneButtonControl one-button} tap/hold scheme, the
 * {@link TwinStickControl twin stick}, and the {@link TwoWayControl two-way}
 * stick.
 */
public final class ControlPack {
    private ControlPack() { }

    /** Registers the three control parts. */
    public static void registerAll() {
        ModuleRegistry.register(OneButtonControl.INSTANCE);
        ModuleRegistry.register(TwinStickControl.INSTANCE);
        ModuleRegistry.register(TwoWayControl.INSTANCE);
    }
}
