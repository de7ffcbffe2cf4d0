package za.co.weldedor.neroarcade.compat.tournament;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.compat.Seams;

/**
 * The tournament integration point.
 *
 * <p>A finished Link Bus match is passed to the tournament seam and then to
 * every registered listener.
 *
 * <p>A listener that throws is logged and skipped.
 */
public final class Tournaments {

    private static final List<Consumer<BusMatchResult>> LISTENERS = new CopyOnWriteArrayList<>();

    private Tournaments() {}

    /**
     * Listens for finished Link Bus matches. A {@code null} listener is ignored.
     */
    public static void onResult(Consumer<BusMatchResult> listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    /** Stops a listener being called again. */
    public static boolean remove(Consumer<BusMatchResult> listener) {
        return LISTENERS.remove(listener);
    }

    /** Delivers one result. */
    public static void publish(BusMatchResult result) {
        // the seam first
        try {
            Seams.tournament().onResult(result);
        } catch (RuntimeException | LinkageError e) {
            Seams.failed("tournament", e);
        }
        for (Consumer<BusMatchResult> listener : LISTENERS) {
            try {
                listener.accept(result);
            } catch (RuntimeException e) {
                // one broken listener must not stop the others
                NeroArcadeCommon.LOGGER.warn(
                        "[NeroArcade] match result listener failed ({})",
                        e.getClass().getName());
            }
        }
    }
}
