package za.co.weldedor.neroarcade.module.hook;

/** The outcome a {@link RuleModule} reports each tick. */
public enum RuleOutcome {
    CONTINUE, WIN, LOSE, DRAW
}
