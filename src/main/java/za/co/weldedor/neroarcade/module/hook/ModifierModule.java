package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * Rewrites one tick's {@link Intent} for a seat before the pawn module applies it, and
 * may hook match start and the end of a tick.
 *
 * <p>All hooks default to no-ops.</p>
 */
public interface ModifierModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.MODIFIER;
    }

    default void onMatchStart(ModuleContext ctx) {
    }

    /** Transform {@code seat}'s intent; the default passes it through. */
    default Intent transformIntent(ModuleContext ctx, int seat, Intent in) {
        return in;
    }

    /** End-of-tick hook. Default no-op. */
    default void afterTick(ModuleContext ctx) {
    }
}
