/*
 * Hands four pickup singletons to ModuleRegistry through one static call, keeping no state of its
 * own.
 */
package za.co.weldedor.neroarcade.module.pack.pickup;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/** Registers every pickup module in this pack. */
public final class PickupPack {

    private PickupPack() {
    }

    /**
     * Registers in the listed order; calling it again passes the same instances to ModuleRegistry
     * a second time.
     */
    public static void registerAll() {
        ModuleRegistry.register(KeyPickup.INSTANCE);
        ModuleRegistry.register(ScoreOrbPickup.INSTANCE);
        ModuleRegistry.register(ShieldPickup.INSTANCE);
        ModuleRegistry.register(SpeedBoostPickup.INSTANCE);
    }
}
