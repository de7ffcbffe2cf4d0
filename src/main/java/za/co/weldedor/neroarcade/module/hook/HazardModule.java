package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.runtime.Deflect;

/**
 * Owns threats to the pawn - hazard entities it spawns and ticks.
 */
public interface HazardModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.HAZARD;
    }

    void onMatchStart(ModuleContext ctx);

    void tick(ModuleContext ctx);

    /** Whether touching a hazard is lethal to a pawn. Default true. */
    default boolean lethal(PropertyValues props) {
        return true;
    }

    /** A hazard entity touched {@code seat}'s pawn - default does nothing. */
    default void onHitPawn(ModuleContext ctx, int seat, int hazardEntityId) {
    }

    /** A pawn deflected a hazard entity - default reflects the hazard. */
    default void onDeflected(ModuleContext ctx, int seat, int hazardEntityId, int pawnEntityId) {
        Deflect.reflect(ctx.state(), hazardEntityId);
    }

    /** A projectile struck a hazard - default 1 HP off it. */
    default void onShot(ModuleContext ctx, int ownerSeat, int hazardEntityId, int projectileEntityId) {
        ctx.state().damageEntity(hazardEntityId, 1);
    }

    /** A hazard reached a seat's goal - default removes the hazard entity. */
    default void onGoal(ModuleContext ctx, int hazardEntityId, int goalSeat) {
        ctx.state().remove(hazardEntityId);
    }
}
