package za.co.weldedor.neroarcade.runtime;

/**
 * The simulation's phase. Sent as its ordinal; decoding clamps to the last, so ENDED stays last.
 */
public enum MatchPhase {
    LOBBY, COUNTDOWN, PLAYING, ENDED
}
