package za.co.weldedor.neroarcade.cabinet;

import java.util.List;
import java.util.UUID;

import za.co.weldedor.neroarcade.runtime.MatchResult;

/**
 * Everything recordable about one ended match. The seat list is copied and immutable.
 */
public record BusMatchResult(
    String lineageRoot,
    String cartridgeId,
    List<SeatResult> seats,
    int durationTicks,
    long seed,
    MatchResult.Outcome outcome,
    EndedBy endedBy,
    long finalHash)
{

    /** Why the match stopped. */
    public enum EndedBy
    {
        RULE,
        TIMEOUT,
        ABANDONED,
        ADMIN
    }

    /**
     * One player's line in the result.
     *
     * @param uuid    The player's identity.
     * @param seat    Their seat index.
     * @param score   Their score.
     * @param rank    Their finishing place.
     * @param dropped True when this seat was dropped.
     */
    public record SeatResult(UUID uuid, int seat, int score, int rank, boolean dropped)
    {
    }

    public BusMatchResult
    {
        seats = List.copyOf(seats);
    }
}
