package za.co.weldedor.neroarcade.client.render;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Slot accounting for a bounded set of resident textures: eviction, reacquire and the idle
 * release, as plain state.
 */
public final class TextureLru {
    /** The default slot count. */
    public static final int DEFAULT_CAP = 24;
    /** Ticks a slot may go unused before the idle release frees it. */
    public static final int IDLE_TICKS = 40;

    private static final long NONE = Long.MIN_VALUE;

    private final long[] keys;
    private final long[] lastUsed;
    private int evictions;

    public TextureLru(int cap) {
        int size = Math.max(1, cap);
        this.keys = new long[size];
        this.lastUsed = new long[size];
        Arrays.fill(keys, NONE);
    }

    public int capacity() {
        return keys.length;
    }

    public int size() {
        int n = 0;
        for (long key : keys) {
            n += key == NONE ? 0 : 1;
        }
        return n;
    }

    public int evictions() {
        return evictions;
    }

    /** The slot a key sits in, or -1 when it is not resident. */
    public int slotOf(long key) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public long keyAt(int slot) {
        return keys[slot];
    }

    /**
     * Guarantee {@code key} a slot: a resident key is touched; a fresh key takes the first
     * free slot, else the least-recently-used one. Slots <em>used at {@code now}</em> are
     * never eviction candidates, so more keys than slots degrade to a stable subset
     * instead of thrashing.
     *
     * @return the slot, or -1 when every slot was used at {@code now}
     */
    public int acquire(long key, long now) {
        int slot = slotOf(key);
        if (slot >= 0) {
            lastUsed[slot] = now;
            return slot;
        }
        int victim = -1;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == NONE) {
                victim = i; // a free slot always wins
                break;
            }
            if (lastUsed[i] < now && (victim < 0 || lastUsed[i] < lastUsed[victim])) {
                victim = i;
            }
        }
        if (victim < 0) {
            return -1;
        }
        if (keys[victim] != NONE) {
            evictions++;
        }
        keys[victim] = key;
        lastUsed[victim] = now;
        return victim;
    }

    /** Frees the key's slot and returns it, or -1 when the key was not resident. */
    public int release(long key) {
        int slot = slotOf(key);
        if (slot >= 0) {
            keys[slot] = NONE;
        }
        return slot;
    }

    /**
     * The idle release: every slot unused for more than {@code idleTicks} is freed, with
     * <code>freed</code> told which.
     *
     * @return how many were released
     */
    public int releaseIdle(long now, int idleTicks, IntConsumer freed) {
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != NONE && now - lastUsed[i] > idleTicks) {
                keys[i] = NONE;
                n++;
                if (freed != null) {
                    freed.accept(i);
                }
            }
        }
        return n;
    }

    public void clear() {
        Arrays.fill(keys, NONE);
    }
}
