/*
 * Collects per-frame rendering counters into a rolling window of the last WINDOW frames and
 * summarizes them. A caller opens a frame with frame(gameTime, partialTick) and then bumps the
 * cur* counters through submitted, culled, vertices, upload, and start/stop or nanos. The next
 * frame call with a different time or partial tick, or an explicit endFrame, copies the counters
 * into the five parallel ring arrays at head and zeroes them. average folds the recorded slots
 * into a Snapshot of means and peaks, which withinBudget and report both read.
 */
package za.co.weldedor.neroarcade.client.render;

import java.util.Locale;

public final class ArcadeBerStats {

    public static final int WINDOW = 200;
    public static final int VERTEX_BUDGET = 60_000;
    public static final double MS_BUDGET = 1.5;

    /**
     * Five parallel ring buffers that share one slot index. head is the next slot to write and
     * filled counts valid slots up to WINDOW. Slots fill from 0 upward and only wrap once all are
     * used, so the first filled slots are always the valid ones, which average relies on.
     */
    private static final long[] SUBMITTED = new long[WINDOW];
    private static final long[] CULLED = new long[WINDOW];
    private static final long[] VERTICES = new long[WINDOW];
    private static final long[] NANOS = new long[WINDOW];
    private static final long[] UPLOADS = new long[WINDOW];
    private static int head;
    private static int filled;

    private static long curSubmitted;
    private static long curCulled;
    private static long curVertices;
    private static long curNanos;
    private static long curUploads;

    /**
     * Key of the open frame; the MIN_VALUE and NaN starting values never matter, because frame
     * checks frameOpen before comparing them.
     */
    private static long frameGameTime = Long.MIN_VALUE;
    private static float framePartial = Float.NaN;
    private static boolean frameOpen;

    private ArcadeBerStats() {}

    public static void frame(long gameTime, float partialTick) {
        // Repeat calls with the same gameTime and partial tick are ignored, so only the first call
        // of a new frame closes the previous one. Float.compare is used instead of == so that a
        // NaN partial tick still compares equal to itself.
        if (frameOpen && gameTime == frameGameTime && Float.compare(partialTick, framePartial) == 0) return;
        if (frameOpen) endFrame();
        frameGameTime = gameTime;
        framePartial = partialTick;
        frameOpen = true;
    }

    public static void endFrame() {
        if (!frameOpen) return;
        SUBMITTED[head] = curSubmitted;
        CULLED[head] = curCulled;
        VERTICES[head] = curVertices;
        NANOS[head] = curNanos;
        UPLOADS[head] = curUploads;
        // Example: with head at 199 the next slot is (199 + 1) % 200 = 0, which overwrites the
        // oldest frame, while filled stays at 200.
        head = (head + 1) % WINDOW;
        if (filled < WINDOW) filled++;
        curSubmitted = 0;
        curCulled = 0;
        curVertices = 0;
        curNanos = 0;
        curUploads = 0;
        frameOpen = false;
    }

    public static void submitted() { curSubmitted++; }

    public static void culled() { curCulled++; }

    /**
     * Counts of zero or less are dropped, so a negative count cannot lower the total.
     */
    public static void vertices(int count) { if (count > 0) curVertices += count; }

    public static void upload() { curUploads++; }

    /**
     * The returned timestamp is meant for stop, which adds the elapsed time to the open frame; a
     * zero or negative difference is ignored.
     */
    public static long start() { return System.nanoTime(); }

    public static void stop(long startNanos) {
        long d = System.nanoTime() - startNanos;
        if (d > 0) curNanos += d;
    }

    public static void nanos(long nanos) { if (nanos > 0) curNanos += nanos; }

    public record Snapshot(int frames, double submitted, double culled, double vertices,
                           double millis, double uploads, long peakVertices, double peakMillis) {}

    public static Snapshot average() {
        // Only completed frames count; the counters of a frame that is still open are not
        // included.
        int n = filled;
        if (n == 0) {
            return new Snapshot(0, 0, 0, 0, 0, 0, 0, 0);
        }
        // Time is summed in nanoseconds and converted to milliseconds only at the end. Example:
        // two frames of 1,000,000 and 3,000,000 ns give millis 2.0 and peakMillis 3.0.
        long s = 0, c = 0, v = 0, t = 0, u = 0, peakV = 0, peakT = 0;
        for (int i = 0; i < n; i++) {
            s += SUBMITTED[i];
            c += CULLED[i];
            v += VERTICES[i];
            t += NANOS[i];
            u += UPLOADS[i];
            peakV = Math.max(peakV, VERTICES[i]);
            peakT = Math.max(peakT, NANOS[i]);
        }
        return new Snapshot(n, (double) s / n, (double) c / n, (double) v / n,
                t / 1_000_000.0 / n, (double) u / n,
                peakV, peakT / 1_000_000.0);
    }

    /**
     * The peak vertex count is checked against VERTEX_BUDGET, but the mean time, not the peak, is
     * checked against MS_BUDGET. With no recorded frames both values are zero, so the result is
     * true.
     */
    public static boolean withinBudget() {
        Snapshot stats = average();
        return stats.peakVertices() <= VERTEX_BUDGET && stats.millis() <= MS_BUDGET;
    }

    public static String report(int screens, int screenCap, int demos) {
        Snapshot stats = average();
        // Locale.ROOT keeps the decimal separator a dot whatever the user's locale. The screen and
        // replay counts are printed exactly as passed in.
        return String.format(Locale.ROOT,
                "NeroArcade BER stats over %d frames%n"
                        + "  renderers submitted/frame: %.1f%n"
                        + "  renderers culled/frame:    %.1f%n"
                        + "  vertices/frame:            %.0f (peak %d; budget %d)%n"
                        + "  BER ms/frame:              %.3f (peak %.3f; budget %.1f)%n"
                        + "  screen uploads/frame:      %.2f%n"
                        + "  live screens:              %d of %d; attract replays running: %d",
                stats.frames(), stats.submitted(), stats.culled(),
                stats.vertices(), stats.peakVertices(), VERTEX_BUDGET,
                stats.millis(), stats.peakMillis(), MS_BUDGET,
                stats.uploads(),
                screens, screenCap, demos);
    }

    /**
     * Clears all state, including any open frame, whose counters are discarded without being
     * recorded.
     */
    public static void reset() {
        for (int i = 0; i < WINDOW; i++) {
            SUBMITTED[i] = 0;
            CULLED[i] = 0;
            VERTICES[i] = 0;
            NANOS[i] = 0;
            UPLOADS[i] = 0;
        }
        head = 0;
        filled = 0;
        curSubmitted = 0;
        curCulled = 0;
        curVertices = 0;
        curNanos = 0;
        curUploads = 0;
        frameGameTime = Long.MIN_VALUE;
        framePartial = Float.NaN;
        frameOpen = false;
    }
}
