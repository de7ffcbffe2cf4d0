package za.co.weldedor.neroarcade.runtime;

/**
 * How a match ended.
 *
 * @param outcome     the match-wide outcome
 * @param winnersMask bit per winning seat
 * @param scores      per-seat scores
 * @param ticks       simulated ticks
 * @param finalHash   {@link MatchState#stateHash()} of the final state
 */
public record MatchResult(Outcome outcome, int winnersMask, int[] scores, int ticks, long finalHash) {

    /** Sent and stored as its ordinal, so the order is fixed. */
    public enum Outcome {
        WIN, LOSE, DRAW, ABANDONED
    }
}
