package za.co.weldedor.neroarcade.module;

import java.util.Locale;

/** A closed, key-bearing inconsistency diagnostic. */
public enum BenchWarning {
    /** {@link ModuleFlag#NEEDS_SCORE} without any score-scoring module in the stack. */
    SCORE_RULE_WITHOUT_SCORE_SOURCE,
    /** {@link ModuleFlag#IS_KEY} without a rule that places an exit. */
    KEY_WITHOUT_EXIT,
    /** An exit rule with a {@link ModuleFlag#ONE_AXIS} pawn; the exit may be unreachable. */
    EXIT_ON_ONE_AXIS,
    /** A control that needs aim without a {@link ModuleFlag#FIRES} pawn. */
    AIM_WITHOUT_FIRING_PAWN,
    /** A buttons-only control with a pawn that does not move on its own. */
    ONE_BUTTON_FREE_PAWN,
    /** A one-axis control on a pawn that is not restricted to one axis. */
    TWO_WAY_ON_FREE_PAWN,
    /** A clear-board rule without pickups that can be cleared. */
    CLEAR_BOARD_WITHOUT_PICKUPS,
    /** Multi-seat-only content with no runtime opponent. */
    VERSUS_NEEDS_SEATS,
    /** Time-survival rule with no lethal hazard. */
    NO_THREAT,
    /** A full hazard stack with an auto-moving pawn on a small arena; diagnostic only, never refusal. */
    CROWDED,
    /** A stack referenced a property key outside the registered module contract. */
    UNKNOWN_PROPERTY;

    public String langKey() {
        return "neroarcade.bench.warning." + name().toLowerCase(Locale.ROOT);
    }
}
