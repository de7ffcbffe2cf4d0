/*
 * Hands five hazard module singletons to ModuleRegistry in a fixed order through one static
 * method; the private constructor keeps the class from being instantiated.
 */
package za.co.weldedor.neroarcade.module.pack.hazard;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/**
 * Registers the standard hazard pack.
 */
public final class HazardPack {

    private HazardPack() {
    }

    /** Register the hazard modules. */
    public static void registerAll() {
        // Calling registerAll again passes the same INSTANCE objects a second time.
        ModuleRegistry.register(BouncingBallHazard.INSTANCE);
        ModuleRegistry.register(ChaserHazard.INSTANCE);
        ModuleRegistry.register(FallingBlocksHazard.INSTANCE);
        ModuleRegistry.register(LaserSweepHazard.INSTANCE);
        ModuleRegistry.register(ShrinkingFloorHazard.INSTANCE);
    }
}
