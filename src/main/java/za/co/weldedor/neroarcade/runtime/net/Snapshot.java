package za.co.weldedor.neroarcade.runtime.net;

import java.util.Arrays;

/**
 * One encoded snapshot plus the metadata the stream writes around it.
 *
 * @param keyframe {@code true} for a self-contained keyframe, {@code false} for a delta
 * @param baseTick the tick a delta is relative to (the tick itself for a keyframe)
 * @param tick     the tick this snapshot brings the view to
 * @param body     the encoded bytes; defensively copied both ways
 */
public record Snapshot(boolean keyframe, int baseTick, int tick, byte[] body) {

    public Snapshot {
        body = body.clone();
    }

    @Override public byte[] body() { return body.clone(); }

    /** The encoded size in bytes. */
    public int size() { return body.length; }

    @Override
    public boolean equals(Object other) {
        return other instanceof Snapshot that
                && keyframe == that.keyframe && baseTick == that.baseTick
                && tick == that.tick && Arrays.equals(body, that.body);
    }

    @Override
    public int hashCode() {
        return 31 * tick + Arrays.hashCode(body);
    }

    @Override
    public String toString() {
        return (keyframe ? "Keyframe" : "Delta") + "[tick=" + tick
                + ", base=" + baseTick + ", " + body.length + " bytes]";
    }
}
