package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.runtime.RuntimeOpponent;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * Owns the controllable entities: spawning, input, per-tick movement and their
 * collisions.
 */
public interface PawnModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.PAWN;
    }

    /** Places pawn {@code seat} at the given spawn cell. */
    void spawn(ModuleContext ctx, int seat, int spawnX, int spawnY);

    /** Applies this tick's {@link Intent} to the seat's body. */
    void applyInput(ModuleContext ctx, int seat, Intent intent);

    /** Per-body tick. */
    void tick(ModuleContext ctx, int seat);

    /** A pawn touched {@code entityId} - default = take damage. */
    default HitOutcome onHit(ModuleContext ctx, int seat, int entityId) {
        return HitOutcome.DAMAGE;
    }

    /** Pawn {@code seat} collected a pickup entity - default does nothing. */
    default void onCollect(ModuleContext ctx, int seat, int entityId) {
    }

    /**
     * Respawns the seat's pawn: removes its old body, then spawns it at the cell
     * {@link ArenaModule#spawnCell} picks.
     */
    default void onRespawn(ModuleContext ctx, int seat) {
        // Remove the seat's old body before placing the new one.
        ctx.state().removeSeatBody(seat);
        ModuleContext arenaCtx = ctx.withProps(ctx.game().arenaProps(), 0);
        int[] cell = ctx.game().arena().spawnCell(arenaCtx, seat);
        spawn(ctx, seat, cell[0], cell[1]);
    }

    /** Input for a seat played by a runtime opponent. Default = {@link RuntimeOpponent#greedy}. */
    default SeatInput opponentInput(ModuleContext ctx, int seat) {
        return RuntimeOpponent.greedy(ctx, seat);
    }
}
