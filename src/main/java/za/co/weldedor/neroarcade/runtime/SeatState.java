package za.co.weldedor.neroarcade.runtime;

/**
 * Per-seat status effect durations, packed into one {@code int} with 10 bits per status, so any
 * status is one shift away.
 *
 * <p>Nothing here decides which status is granted, for how long, or to which seat.
 */
public final class SeatState {
    public static final int SPEED = 1;
    public static final int SHIELD = 1 << 1;
    public static final int STUN = 1 << 2;

    /** The largest duration a 10-bit slot can hold. */
    public static final int MAX_TICKS = 0x3FF;

    private SeatState() {
    }

    static int shift(int flag) {
        return switch (flag) {
            case SPEED -> 0;
            case SHIELD -> 10;
            case STUN -> 20;
            default -> throw new IllegalArgumentException("not a single status flag: " + flag);
        };
    }

    public static int ticks(int packed, int flag) {
        return (packed >>> shift(flag)) & MAX_TICKS;
    }

    static int withTicks(int packed, int flag, int ticks) {
        int shift = shift(flag);
        return (packed & ~(MAX_TICKS << shift)) | ((ticks & MAX_TICKS) << shift);
    }
}
