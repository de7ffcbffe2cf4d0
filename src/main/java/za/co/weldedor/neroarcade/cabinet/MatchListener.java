/*
 * Defines a one-method callback that is handed each ended match's details bundled into a single
 * MatchEnd record, plus a shared listener that does nothing.
 */
package za.co.weldedor.neroarcade.cabinet;

import net.minecraft.core.BlockPos;

import za.co.weldedor.neroarcade.board.RecordOutcome;
import za.co.weldedor.neroarcade.game.ResolvedGame;

/**
 * Hears that a match ended.
 */
@FunctionalInterface
public interface MatchListener
{
    /**
     * Ignores every ended match, so it can stand in wherever a listener is needed but no reaction
     * is wanted.
     */
    MatchListener NONE = end -> {};

    /**
     * Receives all details of one ended match at once as one MatchEnd value.
     */
    void onMatchEnd(MatchEnd end);

    /**
     * The details of one ended match.
     */
    record MatchEnd(BusMatchResult result,
                    ResolvedGame game,
                    RecordOutcome outcome,
                    boolean hotSeat,
                    boolean firstPlay,
                    BlockPos hostPos)
    {
    }
}
