package za.co.weldedor.neroarcade.cabinet;

import za.co.weldedor.neroarcade.board.RecordOutcome;

/**
 * Records an ended bus match on the board.
 */
@FunctionalInterface
public interface BoardWriter
{
    /** A writer that records nothing. */
    BoardWriter NONE = result -> RecordOutcome.NONE;

    RecordOutcome record(BusMatchResult result);
}
