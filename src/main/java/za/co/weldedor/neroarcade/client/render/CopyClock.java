package za.co.weldedor.neroarcade.client.render;

/**
 * Turns the duplicator's copying flag into a progress bar timed on the client, and a
 * short flash when a long enough copy ends.
 */
public final class CopyClock {

    /** How long the completion flash shows. */
    public static final int FLASH_TICKS = 10;

    /** How long copying must have run for its end to flash. */
    public static final int FINISHED_TICKS = 50;

    /**
     * Long.MIN_VALUE marks that no copy is running and that no flash is due.
     */
    private long startedAt = Long.MIN_VALUE;
    private long flashUntil = Long.MIN_VALUE;

    /**
     * The bar to draw this frame, 0..1, filling over 60 ticks from the first frame
     * copying was seen.
     */
    public float observe(boolean copying, long now) {
        if (copying) {
            if (startedAt == Long.MIN_VALUE) {
                startedAt = now;
            }
            // Fills over 60 ticks: 30 ticks in gives 0.5, and 60 or more gives 1.
            return Math.min(1f, (now - startedAt) / 60f);
        }
        if (startedAt != Long.MIN_VALUE) {
            // A copy that ran at least 50 ticks flashes; a shorter one ends without a flash.
            if (now - startedAt >= FINISHED_TICKS) {
                flashUntil = now + FLASH_TICKS;
            }
            startedAt = Long.MIN_VALUE;
        }
        return 0f;
    }

    /** Whether the completion flash is showing this frame. */
    public boolean flashing(long now) {
        return now < flashUntil;
    }

    /** True when there is nothing to draw at all. */
    public boolean idle(long now) {
        return startedAt == Long.MIN_VALUE && now >= flashUntil;
    }
}
