package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.runtime.Budgets;

/**
 * Evaluates the win/lose condition of a match.
 */
public interface RuleModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.RULE;
    }

    /** Called once when the match starts. */
    void onMatchStart(ModuleContext ctx);

    /** Evaluates this tick and returns the outcome. */
    RuleOutcome evaluate(ModuleContext ctx);

    /** A seat dropped out of the match - default does nothing. */
    default void onSeatDropped(ModuleContext ctx, int seat) {
    }

    /** The HUD status line's lang key: this module's lang key plus {@code .hud}. */
    default String hudLangKey() {
        return langKey() + ".hud";
    }

    /** The {@link #hudLangKey()} arguments - ints, in specifier order (default none). */
    default int[] hudArgs(PropertyValues props) {
        return new int[0];
    }

    /** This stack's time budget in seconds. Default = {@link Budgets#maxMatchSeconds()}. */
    default int maxSeconds(PropertyValues props) {
        return Budgets.maxMatchSeconds();
    }
}
