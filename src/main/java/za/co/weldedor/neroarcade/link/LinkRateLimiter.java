package za.co.weldedor.neroarcade.link;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntSupplier;

/**
 * Per (player, action) sliding-window call limits for the Link. Each action maps to a list of
 * {@code Rule}s (N calls per window); a call is allowed only when every rule has a free slot.
 *
 * <p>A refused call is not counted and reports how long to wait. The key table is bounded by
 * {@link #MAX_KEYS}; {@code forget} wipes one player and {@code clear} wipes everything.
 */
final class LinkRateLimiter {
    /** Hard ceiling on (player, action) keys so a churning population cannot grow the table. */
    static final int MAX_KEYS = 4096;

    static final long MINUTE = 60_000L;
    static final long HOUR = 3_600_000L;

    /** The leaderboard section's rate-limit action key. */
    static final String SECTION_LEADERBOARD = "section:leaderboard";

    /** At most {@code count} calls within any sliding window of {@code windowMs}. */
    record Rule(int count, long windowMs) {}

    private record Key(UUID player, String action) {}

    private final Function<String, List<Rule>> rules;
    private final LinkedHashMap<Key, Deque<Long>> calls = new LinkedHashMap<>();

    /**
     * @param rules maps an action to its rules (empty = unlimited); consulted on every call.
     */
    LinkRateLimiter(Function<String, List<Rule>> rules) {
        this.rules = rules;
    }

    /** The standard rate rules. {@code importPerHour} is read on each import call. */
    static LinkRateLimiter standard(IntSupplier importPerHour) {
        return new LinkRateLimiter(action -> switch (action) {
            case "export_cartridge" -> List.of(new Rule(20, MINUTE), new Rule(200, HOUR));
            case "import_cartridge" -> List.of(new Rule(3, MINUTE),
                    new Rule(Math.max(1, importPerHour.getAsInt()), HOUR));
            case SECTION_LEADERBOARD -> List.of(new Rule(30, MINUTE));
            default -> List.of();
        });
    }

    /**
     * Records one call and reports the wait before the next is allowed. {@code 0} means allowed and
     * counted; a positive value counts nothing and is the milliseconds until every breached rule
     * has a free slot again.
     *
     * @param now current time in millis, supplied by the caller
     */
    synchronized long tryAcquire(UUID player, String action, long now) {
        List<Rule> forAction = action == null ? null : rules.apply(action);
        if (forAction == null || forAction.isEmpty() || player == null) return 0L;

        long longest = 0L;
        for (Rule rule : forAction) longest = Math.max(longest, rule.windowMs());
        Key key = new Key(player, action);
        Deque<Long> seen = calls.get(key);
        // Drop calls that are outside every rule's window.
        if (seen != null) {
            while (!seen.isEmpty() && now - seen.peekFirst() >= longest) seen.pollFirst();
        }
        long wait = 0L;
        if (seen != null) {
            for (Rule rule : forAction) {
                List<Long> inWindow = new ArrayList<>();
                for (long at : seen) {
                    if (now - at < rule.windowMs()) inWindow.add(at);
                }
                if (inWindow.size() >= rule.count()) {
                    // A slot frees when the count-th most recent in-window call leaves the window.
                    long freeAt = inWindow.get(inWindow.size() - rule.count()) + rule.windowMs();
                    wait = Math.max(wait, Math.max(1L, freeAt - now));
                }
            }
        }
        if (wait > 0L) return wait;
        if (seen == null) {
            // Only a new key grows the table, so only it pays for eviction.
            while (calls.size() >= MAX_KEYS) {
                Iterator<Key> oldest = calls.keySet().iterator();
                oldest.next();
                oldest.remove(); // oldest-inserted eviction bounds the key population
            }
            seen = new ArrayDeque<>();
            calls.put(key, seen);
        }
        seen.addLast(now);
        return 0L;
    }

    /** Forget every bucket of a player, so a fresh session starts empty. */
    synchronized void forget(UUID player) {
        calls.keySet().removeIf(key -> key.player().equals(player));
    }

    /** Whether any bucket is still held for the player. */
    synchronized boolean holdsAnyFor(UUID player) {
        for (Key key : calls.keySet()) {
            if (key.player().equals(player)) return true;
        }
        return false;
    }

    synchronized int size() {
        return calls.size();
    }

    /** Reset everything. */
    synchronized void clear() {
        calls.clear();
    }
}
