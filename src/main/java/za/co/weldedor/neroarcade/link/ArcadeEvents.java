package za.co.weldedor.neroarcade.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.board.RecordOutcome;
import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.exchange.Listing;
import za.co.weldedor.neroarcade.privacy.Tombstones;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkEvent;

/**
 * NeroArcade's link events: match results, beaten records and the daily download digest.
 * Each is kept in a per-player ring for the app to catch up on, and optionally pushed.
 *
 * <p>Download digests go to the listing's stored author, and never to a tombstone.
 */
public final class ArcadeEvents {

    private ArcadeEvents() {}

    /** Topic the events are published on. */
    static final String TOPIC = "events";
    static final String RECORD_BEATEN = "RECORD_BEATEN";
    static final String MATCH_RESULT = "MATCH_RESULT";
    static final String CARTRIDGE_DOWNLOADED = "CARTRIDGE_DOWNLOADED";

    /** Events kept per player, for the app to catch up on what it missed. */
    static final int RING_MAX = 20;

    /** Hard cap on tracked players. */
    static final int MAX_PLAYERS = 4096;

    /**
     * Distinct cartridges whose titles are remembered, so events drained later can still name
     * the cartridge. The least recently used is dropped first.
     */
    static final int MAX_TITLES = 1024;

    /** Downloads shown per author in a digest; the rest are folded into a count. */
    static final int DIGEST_PER_AUTHOR = 5;

    /** Everything {@link ArcadeEvents} needs from a finished match. */
    record MatchEndInfo(String cartridgeId, String lineageRoot, String title,
                        String dimensionId, int cabinets, List<BusMatchResult.SeatResult> seats,
                        String outcome, RecordOutcome boardOutcome, boolean hotSeat) {

        /**
         * Normalised here so onMatchEnd never null-checks: no seats become an empty, unmodifiable
         * list, and a missing board outcome becomes RecordOutcome.NONE.
         */
        MatchEndInfo {
            seats = seats == null ? List.of() : List.copyOf(seats);
            boardOutcome = boardOutcome == null ? RecordOutcome.NONE : boardOutcome;
        }
    }

    /**
     * Owns the per-player rings, the remembered titles and the record coalescer. Fed by
     * {@link #onMatchEnd} and paced by {@link #tick}.
     */
    static final class Pipeline {
        private final ArcadeLinkContext ctx;
        private final RecordCoalescer coalescer = new RecordCoalescer();

        /**
         * player → ring of event rows, oldest first. Players are kept in access order, so the
         * least recently used is evicted first.
         */
        private final LinkedHashMap<UUID, Deque<JsonObject>> rings = new LinkedHashMap<>(16, 0.75f, true);

        /** cartridgeId → {@code [title, lineageRoot]}, for events built after the match. */
        private final LinkedHashMap<String, String[]> titles = new LinkedHashMap<>(16, 0.75f, true);

        /**
         * Long.MIN_VALUE matches no real day, so the first tick inside the digest hour always
         * digests. reset() restores it.
         */
        private long lastDigestDay = Long.MIN_VALUE;

        Pipeline(ArcadeLinkContext ctx) {
            this.ctx = ctx;
        }

        /**
         * Records a finished match: a result row for each seat, and a record-beaten event for
         * each player pushed down the board.
         */
        void onMatchEnd(MatchEndInfo end) {
            if (end == null || !ctx.settings().moduleEnabled()) return;

            String title = ArcadePushCopy.safeTitle(end.title());
            // The title is remembered before the hot-seat return, so events drained later can
            // still name the cartridge.
            rememberTitle(end.cartridgeId(), end.lineageRoot(), title);

            // A hot-seat round produces no events.
            if (end.hotSeat()) return;

            long now = ctx.nowMillis();
            String label = ArcadePushCopy.cabinetLabel(end.dimensionId(), end.cabinets());
            int seats = end.seats().size();

            for (BusMatchResult.SeatResult seat : end.seats()) {
                JsonObject payload = base(MATCH_RESULT, now, end.cartridgeId(),
                    end.lineageRoot(), title);
                payload.addProperty("label", label);
                payload.addProperty("score", seat.score());
                payload.addProperty("rank", seat.rank());
                // This is the match's seat count, the same on every row, not this seat's position.
                payload.addProperty("seats", seats);
                payload.addProperty("outcome", end.outcome());
                // The masks are indexed by seat number. An int shift takes its count mod 32, so
                // only seats 0..31 map to distinct bits.
                payload.addProperty("newBest",
                    (end.boardOutcome().newBestMask() & (1 << seat.seat())) != 0);
                payload.addProperty("enteredTop",
                    (end.boardOutcome().enteredTopMask() & (1 << seat.seat())) != 0);
                remember(seat.uuid(), now, payload);
            }

            for (RecordOutcome.Displaced fall : end.boardOutcome().displaced()) {
                recordBeaten(fall.player(), end.cartridgeId(), end.lineageRoot(), title,
                    fall.newRank(), now);
            }
        }

        /**
         * Synchronized so the coalescer decision and the ring write happen together.
         */
        private synchronized void recordBeaten(UUID player, String cartridgeId, String lineageRoot,
                                  String title, @Nullable Integer newRank, long now) {
            JsonObject payload = base(RECORD_BEATEN, now, cartridgeId, lineageRoot, title);
            if (newRank == null) payload.add("newRank", JsonNull.INSTANCE);
            else payload.addProperty("newRank", newRank);

            // When offer returns true, the event goes out now with push and alert. Otherwise only
            // the ring gets it, and tick sends whatever the coalescer releases later.
            if (coalescer.offer(player, cartridgeId, newRank, now, cooldownMs())) {
                send(player, cartridgeId, title, newRank, payload, now);
            } else {
                // Suppressed, but never lost silently: it still lands in the ring.
                remember(player, now, payload);
            }
        }

        private void send(UUID player, String cartridgeId, String title,
                          @Nullable Integer newRank, JsonObject payload, long now) {
            LinkSettings s = ctx.settings();
            // With push off, notify stays null, so publish only writes the ring row.
            JsonElement notify = s.pushEnabled()
                ? ArcadePushCopy.recordNotify(title, newRank, cartridgeId) : null;
            publish(player, now, payload, notify);

            // The persistent alert is raised whether or not push is on.
            ctx.raiseAlert(player, LinkAlert.raise(
                ArcadePushCopy.recordAlertId(cartridgeId), "neroarcade",
                LinkAlert.Severity.INFO, ArcadePushCopy.recordAlertText(title, newRank)));
        }

        /**
         * Sends the record events the coalescer releases and, once a day at the digest hour,
         * digests listing downloads.
         */
        synchronized void tick() {
            if (!ctx.settings().moduleEnabled()) return;
            long now = ctx.nowMillis();

            for (RecordCoalescer.Due due : coalescer.drain(now, cooldownMs())) {
                // Drained events are built after the match, so names come from the titles cache.
                // If the entry was evicted, the fallback is the placeholder title and the
                // cartridge id as root. "at" is the drain time, not the match time.
                String title = titleFor(due.cartridgeId()).orElse(ArcadePushCopy.safeTitle(null));
                JsonObject payload = base(RECORD_BEATEN, now, due.cartridgeId(),
                    rootFor(due.cartridgeId()).orElse(due.cartridgeId()), title);
                if (due.newRank() == null) payload.add("newRank", JsonNull.INSTANCE);
                else payload.addProperty("newRank", due.newRank());
                send(due.player(), due.cartridgeId(), title, due.newRank(), payload, now);
            }

            long day = ctx.localDay(now);
            // This fires at most once per local day, and only if a tick lands inside the digest
            // hour. If no tick does, that day has no digest. The day is marked before digest runs,
            // so a digest that throws is not retried that day.
            if (day != lastDigestDay && ctx.localHour(now) == ctx.settings().digestHour()) {
                lastDigestDay = day;
                digest(now);
            }
        }

        /**
         * The download digest: per author, the downloads of their listings since the last
         * digest, at most {@value #DIGEST_PER_AUTHOR} lines each. Tombstoned authors get none.
         */
        void digest(long now) {
            Map<Integer, Integer> counts = ctx.drainDownloads();

            // Authors keep the order in which their first listing appeared in the counts.
            Map<UUID, List<Map.Entry<Listing, Integer>>> byAuthor = new LinkedHashMap<>();
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                Optional<Listing> row = ctx.listing(e.getKey());
                // Gone, empty or tombstoned: there is nowhere to send it.
                if (row.isEmpty() || e.getValue() <= 0
                        || Tombstones.isTombstone(row.get().authorUuid())) continue;
                byAuthor.computeIfAbsent(row.get().authorUuid(), k -> new ArrayList<>())
                    .add(Map.entry(row.get(), e.getValue()));
            }

            // Push is read once, so one digest never mixes pushed and unpushed lines.
            boolean push = ctx.settings().pushEnabled();
            for (Map.Entry<UUID, List<Map.Entry<Listing, Integer>>> author : byAuthor.entrySet()) {
                List<Map.Entry<Listing, Integer>> rows = author.getValue();
                // Busiest first; `listingId` breaks ties.
                rows.sort(Comparator.<Map.Entry<Listing, Integer>>comparingInt(Map.Entry::getValue)
                    .reversed().thenComparingInt(r -> r.getKey().listingId()));

                int shown = Math.min(DIGEST_PER_AUTHOR, rows.size());
                for (int i = 0; i < shown; i++) {
                    Listing listing = rows.get(i).getKey();
                    int count = rows.get(i).getValue();
                    // The overflow count rides the last line only.
                    int more = i == shown - 1 ? rows.size() - shown : 0;

                    String title = ArcadePushCopy.safeTitle(listing.title());
                    JsonObject payload = base(CARTRIDGE_DOWNLOADED, now,
                        listing.cartridgeId(), listing.lineageRoot(), title);
                    payload.addProperty("count", count);
                    if (more > 0) payload.addProperty("more", more);

                    JsonElement notify = push
                        ? ArcadePushCopy.downloadNotify(title, count, more, listing.cartridgeId())
                        : null;
                    publish(author.getKey(), now, payload, notify);
                }
            }
        }

        // ---- get_leaderboard_events ------------------------------------------------------

        /**
         * The newest {@code limit} event rows for {@code player}, newest first. Deep-copied, so
         * a caller cannot edit a buffered row.
         */
        synchronized List<JsonObject> events(UUID player, int limit) {
            Deque<JsonObject> ring = rings.get(player);
            if (ring == null) return List.of();
            List<JsonObject> out = new ArrayList<>();
            // The ring is oldest first, so the descending iterator yields newest first. A limit of
            // zero or less returns an empty list.
            for (Iterator<JsonObject> it = ring.descendingIterator(); it.hasNext() && out.size() < limit; ) {
                out.add(it.next().deepCopy());
            }
            return out;
        }

        /** The remembered title for {@code cartridgeId}. */
        synchronized Optional<String> titleFor(String cartridgeId) {
            String[] seen = titles.get(cartridgeId);
            // The entry is [title, lineageRoot], so index 0 is the title and index 1 is the root.
            return seen == null ? Optional.empty() : Optional.of(seen[0]);
        }

        synchronized Optional<String> rootFor(String cartridgeId) {
            String[] seen = titles.get(cartridgeId);
            return seen == null ? Optional.empty() : Optional.of(seen[1]);
        }

        /** Forget a player's ring and any pending coalesced events. */
        synchronized void forget(UUID player) {
            rings.remove(player);
            coalescer.forget(player);
        }

        /**
         * Whether this pipeline holds any per-player state for {@code player} — a ring, or a
         * pending event in the {@link RecordCoalescer}.
         */
        synchronized boolean holdsAnyFor(UUID player) {
            return rings.containsKey(player) || coalescer.holdsAnyFor(player);
        }

        /**
         * Clearing lastDigestDay lets a digest run again on the same day.
         */
        synchronized void reset() {
            rings.clear();
            titles.clear();
            coalescer.clear();
            lastDigestDay = Long.MIN_VALUE;
        }

        // ---- internals -------------------------------------------------------------------

        /** The record cooldown in millis, floored at one minute. */
        private long cooldownMs() {
            // The max is taken on the int, then multiplied as a long. A setting of 0 or below
            // gives 60000, and 5 gives 300000.
            return Math.max(1, ctx.settings().recordCooldownMinutes()) * 60_000L;
        }

        private static JsonObject base(String type, long at, String cartridgeId,
                                       String lineageRoot, String title) {
            JsonObject payload = new JsonObject();
            payload.addProperty("type", type);
            payload.addProperty("at", at);
            payload.addProperty("id", cartridgeId);
            payload.addProperty("lineageRoot", lineageRoot);
            payload.addProperty("title", title);
            return payload;
        }

        private void publish(UUID player, long now, JsonObject payload, @Nullable JsonElement notify) {
            // The ring is written before the push check, so catch-up sees the event even with push
            // off.
            remember(player, now, payload);
            if (notify == null) return;

            // This copy keeps "_notify" out of the caller's payload. The ring row was already
            // written without it.
            JsonObject event = payload.deepCopy();
            event.add("_notify", notify);
            ctx.publish(LinkEvent.forPlayer("neroarcade", TOPIC, player, event));
        }

        private synchronized void remember(UUID player, long now, JsonObject payload) {
            Deque<JsonObject> ring = rings.get(player);
            if (ring == null) {
                // The access-ordered map's first key is the least recently read or written player.
                // Reads through events() and gets here count as access.
                while (rings.size() >= MAX_PLAYERS) {
                    Iterator<UUID> oldest = rings.keySet().iterator();
                    oldest.next();
                    oldest.remove();
                }
                ring = new ArrayDeque<>();
                rings.put(player, ring);
            }
            JsonObject row = new JsonObject();
            row.addProperty("topic", TOPIC);
            row.addProperty("at", now);
            // The row holds its own copy, so later edits to payload never reach the ring.
            row.add("payload", payload.deepCopy());
            // After this append, the oldest rows are dropped to keep at most RING_MAX.
            ring.addLast(row);
            while (ring.size() > RING_MAX) ring.pollFirst();
        }

        private synchronized void rememberTitle(String cartridgeId, String lineageRoot, String title) {
            // A null id is never cached. A null lineageRoot falls back to the cartridge id,
            // matching the fallback in tick.
            if (cartridgeId == null) return;
            // Putting an existing key also counts as access, so a replayed cartridge moves to the
            // most-recent end.
            titles.put(cartridgeId, new String[] {title, lineageRoot == null ? cartridgeId : lineageRoot});
            while (titles.size() > MAX_TITLES) {
                Iterator<String> oldest = titles.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }

    }
}
