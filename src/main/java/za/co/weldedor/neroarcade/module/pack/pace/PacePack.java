package za.co.weldedor.neroarcade.module.pack.pace;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/** Registers the pulse and ramp PACE modules. */
public final class PacePack {
    private PacePack() {}

    public static void registerAll() {
        ModuleRegistry.register(PulsePace.INSTANCE);
        ModuleRegistry.register(RampPace.INSTANCE);
    }
}
