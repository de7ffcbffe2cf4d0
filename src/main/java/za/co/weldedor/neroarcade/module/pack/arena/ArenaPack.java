/*
 * Adds three further arena singletons to the registry; the default arena is registered separately,
 * by ArcadeModules.
 */
package za.co.weldedor.neroarcade.module.pack.arena;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/** Content pack with the additional arena geometries. */
public final class ArenaPack {
    private ArenaPack() {
    }

    public static void registerAll() {
        ModuleRegistry.register(Grid32Arena.INSTANCE);
        ModuleRegistry.register(Ring24Arena.INSTANCE);
        ModuleRegistry.register(Strip9Arena.INSTANCE);
    }
}
