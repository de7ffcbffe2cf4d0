/*
 * Hands five pawn singletons to ModuleRegistry from one static method; the class holds no state
 * and cannot be instantiated.
 */
package za.co.weldedor.neroarcade.module.pack.pawn;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/** The pawn modules gathered in registration order. */
public final class PawnPack {
    private PawnPack() {}

    /**
     * Each call passes the shared INSTANCE objects, so calling this twice hands the registry the
     * same objects again.
     */
    public static void registerAll() {
        ModuleRegistry.register(PaddlePawn.INSTANCE);
        ModuleRegistry.register(RunnerPawn.INSTANCE);
        ModuleRegistry.register(SerpentPawn.INSTANCE);
        ModuleRegistry.register(ShipPawn.INSTANCE);
        ModuleRegistry.register(StackerPawn.INSTANCE);
    }
}
