package za.co.weldedor.neroarcade.exchange;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Hearts: one per (player, listing), and a per-hour rate cap on whoever is handing
 * them out.
 *
 * <p>{@link #tryHeart} decides and records. Time is a parameter so tests drive the
 * window without sleeping.
 */
public final class ExchangeHearts {

    /** Hearts a single player may hand out in any rolling hour. */
    public static final int PER_HOUR = 20;

    public static final long HOUR_MS = 3_600_000L;

    public enum Verdict {
        OK,
        /** This (player, listing) pair is already counted. */
        ALREADY,
        /** The player has used their hourly quota. */
        RATE_LIMITED
    }

    private record HeartKey(UUID player, int listingId) {}

    /** Every (player, listing) granted, so each pair hearts at most once. */
    private final Set<HeartKey> given = new HashSet<>();
    /** player → timestamps inside the rolling window. */
    private final Map<UUID, Deque<Long>> recent = new HashMap<>();

    /**
     * @param player the player giving the heart
     * @param listingId the listing being hearted
     * @param nowMillis the clock (injected for tests)
     * @return what happened; {@link Verdict#OK} records the heart
     */
    public Verdict tryHeart(final UUID player, final int listingId, final long nowMillis) {
        HeartKey key = new HeartKey(player, listingId);
        if (given.contains(key)) {
            return Verdict.ALREADY;
        }
        Deque<Long> times = recent.computeIfAbsent(player, p -> new ArrayDeque<>());
        while (!times.isEmpty() && nowMillis - times.peekFirst() >= HOUR_MS) {
            times.pollFirst();
        }
        if (times.size() >= PER_HOUR) {
            return Verdict.RATE_LIMITED;
        }
        times.addLast(nowMillis);
        given.add(key);
        return Verdict.OK;
    }

    public boolean hearted(final UUID player, final int listingId) {
        return given.contains(new HeartKey(player, listingId));
    }

    /** Drops the player's given hearts and their rate window. */
    public void forget(final UUID player) {
        given.removeIf(k -> k.player().equals(player));
        recent.remove(player);
    }

    /** How many distinct listings this player has hearted. */
    public int heartsGiven(final UUID player) {
        int n = 0;
        for (HeartKey k : given) {
            if (k.player().equals(player)) {
                n++;
            }
        }
        return n;
    }

    /** @return whether any part of this player's heart state remains */
    public boolean holds(final UUID player) {
        return recent.containsKey(player) || given.stream().anyMatch(k -> k.player().equals(player));
    }

    public void clear() {
        given.clear();
        recent.clear();
    }

    public int size() {
        return given.size();
    }
}
