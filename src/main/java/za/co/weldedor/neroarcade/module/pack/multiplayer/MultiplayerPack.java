/*
 * Registers three multiplayer module singletons with ModuleRegistry in a single static call. The
 * class only has a private constructor.
 */
package za.co.weldedor.neroarcade.module.pack.multiplayer;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/** Registers the shipped multiplayer modules. */
public final class MultiplayerPack {
    private MultiplayerPack() {}

    public static void registerAll() {
        ModuleRegistry.register(CoopMultiplayer.INSTANCE);
        ModuleRegistry.register(TurnsMultiplayer.INSTANCE);
        ModuleRegistry.register(VersusMultiplayer.INSTANCE);
    }
}
