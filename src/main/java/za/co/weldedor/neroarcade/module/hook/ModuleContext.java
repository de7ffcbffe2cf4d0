package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.Rng;

/**
 * Everything a module hook needs for one call.
 *
 * @param state      the live match state
 * @param props      THIS module's property values
 * @param rng        the match random source
 * @param game       the whole resolved stack
 * @param tick       the tick being stepped
 * @param stackIndex this module's slot in the stack
 */
public record ModuleContext(MatchState state, PropertyValues props, Rng rng,
                            ResolvedGame game, int tick, int stackIndex) {

    /** The same context re-bound to another module's props and stack index. */
    public ModuleContext withProps(PropertyValues other, int otherStackIndex) {
        return new ModuleContext(state, other, rng, game, tick, otherStackIndex);
    }
}
