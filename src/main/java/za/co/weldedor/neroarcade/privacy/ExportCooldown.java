package za.co.weldedor.neroarcade.privacy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The floor between two accepted exports from the same player.
 *
 * <p>Kept in memory on purpose: what matters is the rate, and after a restart
 * the first export simply re-arms it.
 */
public final class ExportCooldown {
    private final Map<UUID, Long> lastAt = new HashMap<>();

    /**
     * @return {@code 0} when an export may proceed now (and the window starts),
     *     otherwise the number of seconds left to wait
     */
    public synchronized long tryAcquire(UUID player, long nowEpochMillis, long cooldownMillis) {
        // Drop spent windows (and ones from a clock that went backwards) so a
        // player who never comes back costs nothing.
        lastAt.values().removeIf(at -> nowEpochMillis - at >= cooldownMillis || nowEpochMillis < at);

        Long previous = lastAt.get(player);
        if (previous != null) {
            long elapsed = nowEpochMillis - previous;
            return Math.max(1, (cooldownMillis - elapsed + 999) / 1000);
        }
        lastAt.put(player, nowEpochMillis);
        return 0;
    }

    /**
     * Returns the window an export did not produce output for, so a failed
     * export does not start the cooldown.
     */
    public synchronized void refund(UUID player) {
        lastAt.remove(player);
    }

    public synchronized void forget(UUID player) {
        lastAt.remove(player);
    }

    public synchronized boolean holds(UUID player) {
        return lastAt.containsKey(player);
    }

    /** A server stop forgets the lifetime's windows. */
    public synchronized void clear() {
        lastAt.clear();
    }

    public synchronized int size() {
        return lastAt.size();
    }
}
