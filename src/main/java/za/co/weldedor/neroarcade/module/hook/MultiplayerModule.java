package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;

/**
 * Owns the seat count, the seat layout and whether lives are shared, and resolves the
 * rule module's outcome for the seats.
 */
public interface MultiplayerModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.MULTIPLAYER;
    }

    int seats(PropertyValues props);

    SeatLayout layout(ModuleContext ctx);

    /** Whether the seats share one lives pool. */
    boolean sharesLives(PropertyValues props);

    /** The bitmask of active seats. Default = the alive seats. */
    default int activeSeatMask(ModuleContext ctx) {
        return ctx.state().aliveSeatMask();
    }

    /** End-of-tick hook. Default no-op. */
    default void afterTick(ModuleContext ctx) {
    }

    /** Resolves the rule module's raw outcome into the match outcome. */
    RuleOutcome resolve(ModuleContext ctx, RuleOutcome outcome);

    /** Whether a runtime opponent may fill an open seat. Default off. */
    default boolean runtimeOpponent(PropertyValues props) {
        return false;
    }
}
