/*
 * Holds the single process-wide receiver for inbound arcade packets: install swaps it in, get
 * reads it, and the NONE default ignores every callback, so callers never need a null check.
 */
package za.co.weldedor.neroarcade.network;

import za.co.weldedor.neroarcade.runtime.net.SnapshotPayload;

/**
 * Extension point the client installs so inbound packets reach the screens.
 */
public interface ArcadeClientSink {
    ArcadeClientSink NONE = new ArcadeClientSink() {};

    default void onSnapshot(SnapshotPayload p) {}
    default void onMatchPhase(MatchPhasePayload p) {}
    default void onHudLegend(HudLegendPayload p) {}
    default void onBenchState(BenchStatePayload p) {}
    default void onBoardPage(BoardPagePayload p) {}
    default void onExchangePage(ExchangePagePayload p) {}

    /** Resets the client's transient state. */
    default void clear() {}

    static void install(ArcadeClientSink sink) {
        Holder.sink = sink == null ? NONE : sink;
    }

    static ArcadeClientSink get() {
        return Holder.sink;
    }

    /**
     * Interface fields are implicitly final, so the mutable sink lives in this nested class;
     * volatile makes an install on one thread visible to get on others.
     */
    final class Holder {
        private static volatile ArcadeClientSink sink = NONE;

        private Holder() {}
    }
}
