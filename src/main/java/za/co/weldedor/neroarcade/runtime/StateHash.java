package za.co.weldedor.neroarcade.runtime;

import java.util.function.IntConsumer;

/**
 * FNV-1a-64 over the keyframe bytes. Java has no unsigned 64-bit type; the hash rides in
 * {@code long} with two's-complement wrap, which gives the same bits as the unsigned form.
 */
public final class StateHash {
    public static final long OFFSET = 0xcbf29ce484222325L;
    public static final long PRIME = 0x100000001b3L;

    private StateHash() {
    }

    public static long of(MatchState state) {
        Fnv fnv = new Fnv();
        state.writeKeyframe(fnv);
        return fnv.hash;
    }

    /** The hash over the view form of the keyframe, optionally ignoring the tick. */
    public static long ofView(MatchState state, boolean ignoreTick) {
        Fnv fnv = new Fnv();
        state.writeKeyframe(fnv, true, ignoreTick);
        return fnv.hash;
    }

    /** The same hash over raw bytes. */
    public static long of(byte[] bytes) {
        Fnv fnv = new Fnv();
        for (byte b : bytes) {
            fnv.accept(b);
        }
        return fnv.hash;
    }

    /** The byte sink: sign is irrelevant, the low 8 bits are the byte. */
    private static final class Fnv implements IntConsumer {
        private long hash = OFFSET;

        @Override
        public void accept(int b) {
            hash = (hash ^ (b & 0xFF)) * PRIME;
        }
    }
}
