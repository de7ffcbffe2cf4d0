package za.co.weldedor.neroarcade.diagnostics;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The last few handled faults, for the support dump: when, where and the exception class, never
 * its message (which may carry names or positions).
 */
public final class DebugFaults {
    /** How many faults are kept; the oldest drops off. */
    public static final int MAX = 16;

    private static final Deque<String> FAULTS = new ArrayDeque<>();

    private DebugFaults() {
    }

    public static synchronized void record(String source, String operation, Throwable fault) {
        if (FAULTS.size() == MAX) {
            FAULTS.removeFirst();
        }
        FAULTS.addLast(Instant.now().truncatedTo(ChronoUnit.SECONDS) + " " + source + "/" + operation
                + " " + fault.getClass().getName());
    }

    /** The kept faults, oldest first, one a line; {@code none} when there are none. */
    public static synchronized String snapshot() {
        return FAULTS.isEmpty() ? "none" : String.join("\n", FAULTS);
    }
}
