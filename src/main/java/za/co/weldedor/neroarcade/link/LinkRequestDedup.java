package za.co.weldedor.neroarcade.link;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * Per-player requestId memory so an action the peer re-sends is answered from history instead
 * of re-executed, for a given {@code (action, requestId)}.
 *
 * <p>Bounded: at most {@value #PER_PLAYER} requestIds per player and {@value #MAX_PLAYERS}
 * players, each entry expiring after {@value #TTL_MS} ms. A resend older than that is executed again.
 */
final class LinkRequestDedup {
    /** Remembered ids per player. */
    static final int PER_PLAYER = 64;
    /** Ten minutes. */
    static final long TTL_MS = 600_000L;
    static final int MAX_PLAYERS = 4096;
    static final int MAX_REQUEST_ID = 64;

    private record Remembered(LinkActionResult result, long at) {}

    /** Access-ordered, so eviction drops the least recently used player first. */
    private final LinkedHashMap<UUID, LinkedHashMap<String, Remembered>> byPlayer =
            new LinkedHashMap<>(16, 0.75f, true);

    /** The remembered result for this exact (action, requestId), or null when unknown or expired. */
    @Nullable
    synchronized LinkActionResult lookup(UUID player, String action, @Nullable String requestId, long now) {
        String key = key(action, requestId);
        if (key == null || player == null) return null; // no usable id, nothing remembered
        LinkedHashMap<String, Remembered> mine = byPlayer.get(player);
        if (mine == null) return null;
        prune(mine, now);
        Remembered hit = mine.get(key);
        return hit == null ? null : hit.result();
    }

    /** Remember the reply for this exact (action, requestId). */
    synchronized void remember(UUID player, String action, @Nullable String requestId,
                               LinkActionResult result, long now) {
        String key = key(action, requestId);
        if (key == null || player == null || result == null) return;
        LinkedHashMap<String, Remembered> mine = byPlayer.get(player);
        if (mine == null) {
            while (byPlayer.size() >= MAX_PLAYERS) {
                Iterator<UUID> oldest = byPlayer.keySet().iterator();
                oldest.next();
                oldest.remove(); // least recently used player evicted first
            }
            mine = new LinkedHashMap<>();
            byPlayer.put(player, mine);
        }
        prune(mine, now);
        mine.remove(key); // re-put at the end so the cap evicts the oldest id
        mine.put(key, new Remembered(result, now));
        while (mine.size() > PER_PLAYER) {
            Iterator<String> oldest = mine.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** Forget a player. */
    synchronized void forget(UUID player) {
        byPlayer.remove(player);
    }

    /** Whether any ids are held for the player. */
    synchronized boolean holdsAnyFor(UUID player) {
        LinkedHashMap<String, Remembered> mine = byPlayer.get(player);
        return mine != null && !mine.isEmpty();
    }

    synchronized void clear() {
        byPlayer.clear();
    }

    private static void prune(LinkedHashMap<String, Remembered> mine, long now) {
        mine.values().removeIf(r -> now - r.at() >= TTL_MS);
    }

    @Nullable
    private static String key(String action, @Nullable String requestId) {
        if (requestId == null || requestId.isBlank() || requestId.length() > MAX_REQUEST_ID) return null;
        return action + "\0" + requestId;
    }
}
