package za.co.weldedor.neroarcade.runtime.net;

import java.util.Optional;

import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Turns match state into the bytes that cross the wire, and decides when a delta is
 * worth sending.
 *
 * <p>Deltas are relative to what was last sent, and a keyframe is the recovery path
 * whenever a delta would not base, or would cost more than a keyframe or the byte
 * budget allows. {@link #encode} makes that call; {@link #decode} applies the
 * keyframe-or-contiguous-delta rule on the reading side.
 */
public final class SnapshotCodec {

    private SnapshotCodec() {}

    /** Full keyframe of the whole state. */
    public static byte[] writeKeyframe(MatchState state) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(1024);
        state.writeKeyframe(out::write);
        return out.toByteArray();
    }

    /** Delta from {@code base} to {@code current}. Caller must know them compatible. */
    public static byte[] writeDelta(MatchState base, MatchState current) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(256);
        current.writeDelta(base, out::write);
        return out.toByteArray();
    }

    /**
     * Encode {@code current} against {@code lastSent}: a delta when that is both valid
     * and cheaper, a keyframe otherwise. {@code forceKeyframe} covers the stream's own
     * instinct that delta-stacking has gone on long enough without a fresh recovery point.
     */
    public static Snapshot encode(MatchState lastSent, MatchState current,
                                  boolean forceKeyframe, int maxBytes) {
        byte[] keyframe = writeKeyframe(current);
        if (!forceKeyframe && lastSent != null && current.deltaCompatibleWith(lastSent)) {
            byte[] delta = writeDelta(lastSent, current);
            if (delta.length < keyframe.length && delta.length <= maxBytes) {
                return new Snapshot(false, lastSent.tick(), current.tick(), delta);
            }
        }
        return new Snapshot(true, current.tick(), current.tick(), keyframe);
    }

    /**
     * Apply received bytes against the last applied view. A keyframe replaces everything;
     * a delta applies only when it is actually contiguous (its base is the view's tick).
     * Anything else - a delta with no view to apply to, or based on the wrong tick, which
     * is what dropped intermediate packets look like - returns empty: rejected, and the
     * caller waits for the next keyframe rather than guessing at a repair.
     *
     * @param body     the encoded bytes exactly as {@link Snapshot#body()} produced them
     * @param previous the last applied view, or {@code null} before the first keyframe
     */
    public static Optional<MatchState> decode(byte[] body, MatchState previous) {
        if (body.length == 0) {
            throw new IllegalArgumentException("empty snapshot");
        }
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(body);
        if (body[0] == 0) { // keyframe
            return Optional.of(MatchState.readKeyframe(in, 256));
        }
        // Delta: header is kind(1) + baseTick(4), so contiguity is checkable
        // before anything mutates.
        if (previous == null || body.length < 5) {
            return Optional.empty();
        }
        int baseTick = in.getInt(1);
        if (baseTick != previous.tick()) {
            return Optional.empty();
        }
        return Optional.of(previous.applyDelta(in));
    }

    /**
     * The stream itself: decide, per send, what to go out with, and remember what the
     * client already has. One stream per match view; resync is just {@link #reset()}
     * (force a keyframe) - the next thing sent replaces whatever either side believed.
     *
     * <p>One liveness rule beyond the codec's: an unchanged view sends nothing at all.
     */
    public static final class Stream {
        private final int keyframeTicks;
        private final int maxBytes;
        private MatchState lastSent;
        private int lastKeyframeTick;
        private long lastView;

        public Stream(int keyframeTicks, int maxBytes) {
            this.keyframeTicks = Math.max(1, keyframeTicks);
            this.maxBytes = maxBytes;
        }

        /** The next snapshot for {@code current}, or empty when nothing changed since the last send. */
        public Optional<Snapshot> next(MatchState current) {
            long view = za.co.weldedor.neroarcade.runtime.StateHash.ofView(current, true);
            if (lastSent != null && view == lastView) {
                return Optional.empty();
            }
            boolean force = lastSent == null
                    || current.tick() - lastKeyframeTick >= keyframeTicks;
            Snapshot snapshot = encode(lastSent, current, force, maxBytes);
            if (snapshot.keyframe()) {
                lastKeyframeTick = current.tick();
            }
            lastSent = current.copy();
            lastView = view;
            return Optional.of(snapshot);
        }

        /** Forget what was sent; the next snapshot is a keyframe. */
        public void reset() {
            lastSent = null;
        }
    }
}
