package za.co.weldedor.neroarcade.runtime;

/**
 * The match random source: SplitMix64 whose whole state is {@code MatchState.rngState}, so a
 * copied or decoded state draws the same numbers as the original.
 */
public final class Rng {
    private final MatchState state;

    private Rng(MatchState state) {
        this.state = state;
    }

    /** An Rng that reads and advances {@code state}'s own RNG word. */
    public static Rng view(MatchState state) {
        return new Rng(state);
    }

    public boolean isViewOf(MatchState other) {
        return state == other;
    }

    public void setState(long seed) {
        state.rngState = seed;
    }

    private long next() {
        long z = state.rngState += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A uniform int in {@code lo..hi}, both ends included. */
    public int nextInt(int lo, int hi) {
        if (hi < lo) {
            throw new IllegalArgumentException("empty range " + lo + ".." + hi);
        }
        return (int) (lo + Long.remainderUnsigned(next(), (long) hi - lo + 1));
    }

    /** True with probability {@code num / den}. */
    public boolean chance(int num, int den) {
        return nextInt(0, den - 1) < num;
    }
}
