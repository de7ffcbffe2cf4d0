package za.co.weldedor.neroarcade.cabinet;

/**
 * A cabinet's idle timer: counts ticks with nobody seated and no spectator
 * nearby.
 */
public final class SleepClock {

    /** Ticks since the cabinet was last seated or watched. */
    private int idleTicks;

    /**
     * Advance one tick.
     *
     * @return {@code true} exactly once, on the tick this clock reaches the
     *         threshold
     */
    public boolean tick(boolean seated, boolean spectatorNearby, int sleepAfterTicks) {
        if (seated || spectatorNearby) {
            idleTicks = 0;
            return false;
        }
        idleTicks++;
        return idleTicks == Math.max(1, sleepAfterTicks);
    }

    public int idleTicks() {
        return idleTicks;
    }

    /** Forget idleness. */
    public void reset() {
        idleTicks = 0;
    }
}
