package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * Spawns and consumes collectible entities.
 */
public interface PickupModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.PICKUP;
    }

    /** Called once when the match starts. */
    void onMatchStart(ModuleContext ctx);

    void tick(ModuleContext ctx);

    /** Pawn {@code seat} collected the entity {@code entityId}. */
    void onCollect(ModuleContext ctx, int seat, int entityId);
}
