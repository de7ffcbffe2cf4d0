package za.co.weldedor.neroarcade.link;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Windows the automatic record firings: one record per player per board per cooldown, latest value flushed
 * at window expiry.
 *
 * <p>Semantics: the first firing of an idle (player, cartridge) flows immediately and opens a window;
 * firings inside the window are suppressed and remember their latest rank; {@link #drain(long, long)}
 * reports one {@link Due} per elapsed window that suppressed something, carrying that latest rank, and
 * starts a fresh window for it. A cooldown of {@code 0} makes {@link #offer} always true.
 *
 * <p>Windows evict oldest-first past {@link #MAX_WINDOWS} so the map cannot grow without bound.
 */
final class RecordCoalescer {

    /** Bound on open windows. */
    static final int MAX_WINDOWS = 4096;

    /** The window key. */
    private record Key(UUID player, String cartridgeId) { }

    /** One open window: when it started and whether anything was suppressed inside it. */
    private static final class Window {
        final long start;
        boolean pending;
        @Nullable
        Integer latestRank;

        Window(long start) {
            this.start = start;
        }
    }

    /**
     * One window whose cooldown elapsed: emit one record for {@code player}'s {@code cartridgeId}, at the
     * latest {@code newRank}.
     */
    record Due(UUID player, String cartridgeId, @Nullable Integer newRank) { }

    private final Map<Key, Window> windows = new LinkedHashMap<>();

    /**
     * A record firing for (player, cartridgeId) at epoch-ms {@code now}: true means "flow this one now"
     * (an idle or expired window that just opened); false means "suppressed, flushed later" — the firing's
     * {@code newRank} is remembered as the window's latest.
     */
    synchronized boolean offer(UUID player, String cartridgeId, @Nullable Integer newRank, long now, long cooldownMs) {
        Key key = new Key(player, cartridgeId);
        Window open = windows.get(key);
        if (open != null && now - open.start < Math.max(0L, cooldownMs)) {
            open.pending = true;
            open.latestRank = newRank;
            return false;
        }
        windows.remove(key); // expired (or absent): re-insert at the young end
        while (windows.size() >= MAX_WINDOWS) {
            Iterator<Key> oldest = windows.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        windows.put(key, new Window(now));
        return true;
    }

    /**
     * Close every elapsed window: one {@link Due} per window that suppressed something, then idle windows
     * are dropped (freeing their slots) while pending ones open their next window at {@code now}.
     */
    synchronized List<Due> drain(long now, long cooldownMs) {
        List<Due> out = new ArrayList<>();
        List<Key> reopen = new ArrayList<>();
        Iterator<Map.Entry<Key, Window>> it = windows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Window> e = it.next();
            Window w = e.getValue();
            if (now - w.start >= Math.max(0L, cooldownMs)) {
                it.remove();
                if (w.pending) {
                    out.add(new Due(e.getKey().player(), e.getKey().cartridgeId(), w.latestRank));
                    reopen.add(e.getKey());
                }
            }
        }
        for (Key key : reopen) {
            // Roll the window forward at `now` (re-insert so the young end stays young).
            windows.put(key, new Window(now));
        }
        return out;
    }

    /** Open-window count. */
    synchronized int size() {
        return windows.size();
    }

    /** Drop every window this player opened. */
    synchronized void forget(UUID player) {
        windows.keySet().removeIf(key -> key.player().equals(player));
    }

    /**
     * Whether any window is open for the player. A copy-free scan; short-circuits on the first hit.
     */
    synchronized boolean holdsAnyFor(UUID player) {
        for (Key key : windows.keySet()) {
            if (key.player().equals(player)) {
                return true;
            }
        }
        return false;
    }

    synchronized void clear() {
        windows.clear();
    }
}
