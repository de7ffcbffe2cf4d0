/*
 * Builds the JSON snapshots a phone link client asks for, choosing a builder by section name and
 * turning any runtime or linkage failure into a small error object. The library section merges the
 * player's drafts, own listings and leaderboard-only entries into one list, then pages it with an
 * id cursor and trims each page to a byte budget. The leaderboard section first takes a slot from
 * the shared rate limiter, validates the cartridge id, then writes competition-ranked top rows and
 * the player's own standing. Titles and lineage roots come from listings or drafts first, with the
 * event pipeline as a fallback. The cabinets, events and wiki sections are thin wrappers over the
 * context, the event pipeline and the static wiki pages.
 */
package za.co.weldedor.neroarcade.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.board.LeaderboardTable;
import za.co.weldedor.neroarcade.exchange.Draft;
import za.co.weldedor.neroarcade.exchange.GenreTags;
import za.co.weldedor.neroarcade.exchange.Listing;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.nerolandcore.link.LinkSnapshotProvider;

/** Renders the five snapshot sections. Unknown section or any render failure returns {@code {"error":...}}. */
final class ArcadeSnapshotProvider implements LinkSnapshotProvider {

    /**
     * The leaderboard section accepts only ids of exactly sixteen characters drawn from lowercase
     * letters and the digits 2 to 7; anything else is refused before any lookup.
     */
    static final Pattern CARTRIDGE = Pattern.compile("^[a-z2-7]{16}$");
    /** Ceiling for one library page body, in UTF-8 bytes. */
    static final int LIBRARY_BUDGET = 12 * 1024;
    /**
     * Caps only the rows written to the top array; the player's own rank is still searched over
     * the whole board.
     */
    static final int LEADERBOARD_ROWS = 10;
    static final int CABINETS_MAX = 4;

    /**
     * Supplies settings, the clock, drafts, listings, boards and seat information to every section
     * builder.
     */
    private final ArcadeLinkContext ctx;
    /**
     * Serves the events section and acts as the title and root fallback for boards with no
     * listing.
     */
    private final ArcadeEvents.Pipeline events;
    /**
     * Shared limiter; here only the leaderboard section draws from it.
     */
    private final LinkRateLimiter limiter;

    ArcadeSnapshotProvider(ArcadeLinkContext ctx, ArcadeEvents.Pipeline events, LinkRateLimiter limiter) {
        this.ctx = ctx;
        this.events = events;
        this.limiter = limiter;
    }

    @Override public String moduleId() { return "neroarcade"; }
    @Override public int schemaVersion() { return NeroArcadeLinkModule.SCHEMA_VERSION; }
    @Override public List<String> sections() { return NeroArcadeLinkModule.SECTIONS; }

    @Override
    public JsonObject snapshot(UUID playerId, String section, Map<String, String> params) {
        try {
            // A null section or a null player gets the same reply as an unknown name.
            if (section == null || playerId == null) return error("unknown section");
            return switch (section) {
                case "library" -> library(playerId, params);
                case "leaderboard" -> leaderboard(playerId, params);
                case "cabinets" -> cabinets(playerId);
                case "events" -> events(playerId, params);
                case "wiki" -> wiki(params);
                default -> error("unknown section");
            };
        } catch (RuntimeException | LinkageError e) {
            // Log the exception class only, never its message.
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] link section {} failed ({}).",
                    NeroArcadeLinkModule.SECTIONS.contains(section) ? section : "?", e.getClass().getName());
            // The client only sees a generic reply; the logged section is replaced by "?" unless
            // it is a declared section, so an arbitrary request string never reaches the log.
            return error("unavailable");
        }
    }

    // --- library --------------------------------------------------------------------------

    JsonObject library(UUID player, @Nullable Map<String, String> params) {
        LinkSettings settings = ctx.settings();
        long now = ctx.nowMillis();
        List<JsonObject> rows = libraryRows(player);

        // The configured page size is forced into 1..50, so a setting of 0 gives one row per page
        // and 80 gives 50.
        int pageSize = Math.max(1, Math.min(50, settings.libraryPageSize()));
        // A missing or unparsable limit uses the whole page size; otherwise it is clamped, e.g.
        // limit=0 gives 1 and limit=999 gives pageSize.
        int limit = clamp(parseInt(param(params, "limit")), 1, pageSize, pageSize);
        String cursor = param(params, "cursor");
        int start = 0;
        if (cursor != null && !cursor.isBlank()) {
            // -1 marks "cursor not found yet" until the scan below matches an id.
            start = -1;
            // The cursor is the id of the previous page's last row, so the page resumes one past
            // it; with duplicate ids the scan from the end picks the last match.
            for (int i = rows.size() - 1; i >= 0; i--) { // resume after this id
                if (cursor.equals(rows.get(i).get("id").getAsString())) { start = i + 1; break; }
            }
            // The page then has no rows and nextCursor stays null, which ends the client's paging.
            if (start < 0) start = rows.size(); // deleted cursor row -> empty page
        }

        JsonObject out = new JsonObject();
        out.addProperty("asOf", now);
        out.addProperty("creditOptIn", ctx.creditOptIn(player));
        // Which phone actions are currently available.
        JsonObject actions = new JsonObject();
        actions.addProperty("export_cartridge", settings.exportAvailable());
        actions.addProperty("import_cartridge", settings.importAvailable());
        out.add("actions", actions);
        // Creator capacity so the phone can show "n of cap".
        JsonObject limits = new JsonObject();
        limits.addProperty("draftsMax", settings.draftsMax());
        // Counts the drafts with a separate context call, apart from the rows built above.
        limits.addProperty("draftsUsed", ctx.drafts(player).size());
        limits.addProperty("importPerHour", settings.importPerHour());
        out.add("limits", limits);

        JsonArray page = new JsonArray();
        // When start equals rows.size() this gives an empty range and the loop adds nothing.
        int end = Math.min(rows.size(), start + limit);
        for (int i = start; i < end; i++) page.add(rows.get(i));
        out.add("cartridges", page);
        // Written as null before the budget check so the field is present even on a final page.
        out.add("nextCursor", JsonNull.INSTANCE);

        // Byte-budget trim: shed rows from the page end until the body fits the ceiling.
        while (page.size() > 1 && bytes(out) > LIBRARY_BUDGET) {
            page.remove(page.size() - 1);
            // Keeps end on the last shipped row so the check below sees that trimmed rows remain.
            end--;
        }
        // A cursor appears whenever rows exist past the shipped ones, whether they were cut by the
        // limit or by trimming; an empty page never gets one.
        if (end < rows.size() && !page.isEmpty()) {
            out.addProperty("nextCursor", page.get(page.size() - 1).getAsJsonObject().get("id").getAsString());
        }
        return out;
    }

    /**
     * Rows come out in three blocks: drafts, then the player's own listings, then board-only
     * entries sorted newest first.
     */
    List<JsonObject> libraryRows(UUID player) {
        // Keyed by cartridge id; a later board with the same id replaces an earlier one.
        Map<String, LeaderboardTable.Board> bests = new LinkedHashMap<>();
        for (LeaderboardTable.Board b : ctx.boardsWithBest(player)) bests.put(b.cartridgeId(), b);
        // Holds board ids whose best has been attached, so each best appears once and such boards
        // get no extra board-only row.
        Set<String> bestShown = new HashSet<>();
        List<JsonObject> rows = new ArrayList<>();

        // Drafts.
        for (Draft d : ctx.drafts(player)) {
            GameDef def = d.gameDef();
            JsonObject row = row(def.id(), def.lineageRoot(), def.title(), List.of(),
                    def.revision(), "draft", def.authorUuid().filter(player::equals).isPresent());
            // Drafts are unpublished, so plays and hearts are written as zero.
            row.addProperty("plays", 0);
            row.addProperty("hearts", 0);
            attachBest(row, player, bests.get(BoardKeys.cartridgeKey(def.id(), def.lineageRoot())), bestShown);
            rows.add(row);
        }
        // Own published listings.
        for (Listing l : ctx.listingsBy(player)) {
            JsonObject row = row(l.cartridgeId(), l.lineageRoot(), l.title(), l.genreTags(),
                    l.gameDef().revision(), "published", true);
            row.addProperty("plays", l.plays());
            row.addProperty("hearts", l.hearts());
            attachBest(row, player, bests.get(BoardKeys.cartridgeKey(l.cartridgeId(), l.lineageRoot())), bestShown);
            rows.add(row);
        }
        // Best-only entries: leaderboards with the player's score but no draft/listing row.
        List<JsonObject> bestOnly = new ArrayList<>();
        List<Long> bestAt = new ArrayList<>();
        for (LeaderboardTable.Board b : bests.values()) {
            // Boards already shown on a draft or listing row are skipped here.
            if (bestShown.contains(b.cartridgeId())) continue;
            String key = b.cartridgeId(); // leaderboard keys are plain cartridge ids
            Optional<Listing> listing = ctx.listingByCartridgeId(key);
            // Title from the listing, then the event log, else null; the root below falls back to
            // the id itself.
            String title = listing.map(Listing::title).or(() -> events.titleFor(key)).orElse(null);
            String root = listing.map(Listing::lineageRoot).or(() -> events.rootFor(key)).orElse(key);
            JsonObject row = row(key, root, title, listing.map(Listing::genreTags).orElse(List.of()),
                    listing.map(l -> l.gameDef().revision()).orElse(0),
                    "best_only", false);
            JsonObject best = best(player, b);
            if (best != null) row.add("best", best);
            // A row without a best or without a top-list entry sorts with time 0, after every
            // dated row.
            long at = best != null && best.has("at") ? best.get("at").getAsLong() : 0L;
            // Descending insert so the list is newest-first by the player's score time.
            int index = 0;
            while (index < bestAt.size() && bestAt.get(index) >= at) index++;
            // Ties go after existing equal times, keeping board order; e.g. times [500, 300] plus
            // a new 300 gives index 2 and [500, 300, 300].
            bestOnly.add(index, row);
            bestAt.add(index, at);
        }
        rows.addAll(bestOnly);
        return rows;
    }

    /**
     * The title runs through {@link ArcadePushCopy#safeTitle}; genre tags are capped at six,
     * each length-capped on the way out.
     */
    private JsonObject row(String id, String root, @Nullable String title,
                           List<String> tags, int revision, String state, boolean authored) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("lineageRoot", root);
        // Every title, even null, goes through safeTitle before it is written.
        row.addProperty("title", ArcadePushCopy.safeTitle(title));
        JsonArray genre = new JsonArray();
        for (String tag : tags) {
            // Tags past the limit are dropped in input order.
            if (genre.size() >= GenreTags.MAX_TAGS) break;
            genre.add(ArcadePushCopy.cap(tag, 16));
        }
        row.add("genreTags", genre);
        row.addProperty("revision", revision);
        row.addProperty("state", state);
        row.addProperty("authored", authored);
        return row;
    }

    /** Emits {@code best} once per cartridge key, even when two rows map to the same board. */
    private void attachBest(JsonObject row, UUID player, @Nullable LeaderboardTable.Board board, Set<String> shown) {
        // Does nothing when the row has no board or its best is already on an earlier row.
        if (board == null || shown.contains(board.cartridgeId())) return;
        JsonObject best = best(player, board);
        if (best != null) {
            row.add("best", best);
            // Marked as shown only when a best was written, so a later row for the same board can
            // still carry it.
            shown.add(board.cartridgeId());
        }
    }

    @Nullable
    private static JsonObject best(UUID player, LeaderboardTable.Board board) {
        // The score comes from the personal-best map, not the top list, so a player missing from
        // the top list gets a score without rank or time.
        Integer score = board.personalBest().get(player);
        if (score == null) return null;
        JsonObject best = new JsonObject();
        best.addProperty("score", score);
        TopRow mine = topRowOf(board, player);
        if (mine != null) {
            best.addProperty("rank", mine.rank());
            best.addProperty("at", mine.entry().at());
        }
        return best;
    }

    // --- leaderboard ----------------------------------------------------------------------

    JsonObject leaderboard(UUID player, @Nullable Map<String, String> params) {
        // A refused call is not counted by the limiter, and the reply carries no wait time.
        long wait = limiter.tryAcquire(player, LinkRateLimiter.SECTION_LEADERBOARD, ctx.nowMillis());
        if (wait > 0) return error("rate limited");

        String id = param(params, "cartridge");
        // The id is validated before any lookup, so malformed input never reaches the context.
        if (id == null || !CARTRIDGE.matcher(id).matches()) return error("bad cartridge");

        LinkSettings settings = ctx.settings();
        // The key builder returns the id unchanged, so passing the id twice is enough here.
        Optional<LeaderboardTable.Board> board = ctx.board(BoardKeys.cartridgeKey(id, id));
        String root = rootOf(player, id, board);

        JsonObject out = new JsonObject();
        out.addProperty("asOf", ctx.nowMillis());
        out.addProperty("id", id);
        out.addProperty("lineageRoot", root);
        out.addProperty("title", ArcadePushCopy.safeTitle(boardTitle(player, id, board)));
        out.addProperty("retentionDays", settings.retentionDays());
        out.addProperty("enabled", settings.leaderboardsEnabled());

        JsonArray top = new JsonArray();
        JsonObject you = null;
        if (board.isPresent()) {
            List<LeaderboardTable.Entry> entries = board.get().top();
            int rank = 0;
            // Sentinel for the previous score; the i == 0 check still starts ranking when the
            // first score equals it.
            int lastScore = Integer.MIN_VALUE;
            for (int i = 0; i < entries.size() && i < LEADERBOARD_ROWS; i++) {
                LeaderboardTable.Entry e = entries.get(i);
                // Competition ranking: the rank changes only when the score differs from the
                // previous row, e.g. scores 90, 90, 70 give ranks 1, 1, 3.
                if (i == 0 || e.score() != lastScore) { rank = i + 1; lastScore = e.score(); }
                JsonObject r = new JsonObject();
                r.addProperty("rank", rank);
                // The player's own row carries no name; other names are capped, and a missing
                // or empty name is written as null.
                if (!e.uuid().equals(player)) {
                    // Capping happens before the empty check, so both a null and an empty name
                    // become JSON null.
                    String name = e.name() == null ? null : ArcadePushCopy.cap(e.name(), 16);
                    if (name == null || name.isEmpty()) {
                        r.add("name", JsonNull.INSTANCE);
                    } else {
                        r.addProperty("name", name);
                    }
                }
                r.addProperty("score", e.score());
                r.addProperty("at", e.at());
                top.add(r);
            }
            // 'you' is built from the personal best; rank and 'at' only when the player has a row.
            Integer best = board.get().personalBest().get(player);
            if (best != null) {
                you = new JsonObject();
                TopRow mine = topRowOf(board.get(), player);
                if (mine != null) you.addProperty("rank", mine.rank());
                // Takes the larger of the personal best and the player's top-list score, so the
                // reply never shows less than the visible row.
                you.addProperty("score", mine != null ? Math.max(best, mine.entry().score()) : best);
                if (mine != null) you.addProperty("at", mine.entry().at());
                // True when the player appears anywhere in the board's top list, which can be
                // beyond the ten rows sent, so rank may exceed 10.
                you.addProperty("inTop", mine != null);
            }
        }
        out.add("top", top);
        // you is null when there is no board or the player has no personal best.
        if (you == null) out.add("you", JsonNull.INSTANCE); else out.add("you", you);
        return out;
    }

    @Nullable
    private String boardTitle(UUID player, String id, Optional<LeaderboardTable.Board> board) {
        // Lookup order is published listing, then the player's own draft, then the event log.
        Optional<Listing> listing = ctx.listingByCartridgeId(id);
        if (listing.isPresent()) return listing.get().title();
        Optional<Draft> draft = ctx.draft(player, id);
        if (draft.isPresent()) return draft.get().gameDef().title();
        // Otherwise only a player with a board entry sees a title, and only from the event log.
        boolean played = board.map(b -> b.personalBest().containsKey(player)).orElse(false);
        return played ? events.titleFor(id).orElse(null) : null;
    }

    /** Listing root, else own draft's root, else the event log's root for a player who played, else the id. */
    private String rootOf(UUID player, String id, Optional<LeaderboardTable.Board> board) {
        boolean played = board.map(b -> b.personalBest().containsKey(player)).orElse(false);
        // Each fallback runs only when the one before it is empty, and the event log is consulted
        // only for a player with a personal best.
        return ctx.listingByCartridgeId(id).map(Listing::lineageRoot)
                .or(() -> ctx.draft(player, id).map(d -> d.gameDef().lineageRoot()))
                .or(() -> played ? events.rootFor(id) : Optional.<String>empty())
                .orElse(id);
    }

    /** Competition rank of the player's row (ties share a rank: 1,1,3) plus the entry itself. */
    private record TopRow(int rank, LeaderboardTable.Entry entry) {}

    @Nullable
    private static TopRow topRowOf(LeaderboardTable.Board board, UUID player) {
        // Uses the same tie ranking as the leaderboard loop but over the whole list, returning the
        // player's first entry.
        List<LeaderboardTable.Entry> entries = board.top();
        int rank = 0;
        int lastScore = Integer.MIN_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            LeaderboardTable.Entry e = entries.get(i);
            if (i == 0 || e.score() != lastScore) { rank = i + 1; lastScore = e.score(); }
            if (e.uuid().equals(player)) return new TopRow(rank, e);
        }
        return null;
    }

    // --- cabinets -------------------------------------------------------------------------

    JsonObject cabinets(UUID player) {
        JsonObject out = new JsonObject();
        out.addProperty("asOf", ctx.nowMillis());
        JsonArray list = new JsonArray();
        // At most one row is produced: the cabinet the player is seated at, if any.
        Optional<ArcadeLinkContext.CabinetInfo> seated = ctx.cabinetOf(player);
        if (seated.isPresent() && list.size() < CABINETS_MAX) {
            ArcadeLinkContext.CabinetInfo c = seated.get();
            JsonObject row = new JsonObject();
            row.addProperty("label", ArcadePushCopy.cabinetLabel(c.dimensionId(), c.cabinets()));
            row.addProperty("role", c.host() ? "host" : "seat");
            row.addProperty("seat", c.seat());
            row.addProperty("phase", c.phase());
            // The multiplayer text is capped at 32 characters before it is written.
            row.addProperty("multiplayer", ArcadePushCopy.cap(c.multiplayer(), 32));
            row.addProperty("seats", c.seats());
            // The cartridge object is written only when both id and root are known; otherwise it
            // is explicit null.
            if (c.cartridgeId() != null && c.lineageRoot() != null) {
                JsonObject cart = new JsonObject();
                cart.addProperty("id", c.cartridgeId());
                cart.addProperty("lineageRoot", c.lineageRoot());
                cart.addProperty("title", ArcadePushCopy.safeTitle(c.title()));
                row.add("cartridge", cart);
            } else {
                row.add("cartridge", JsonNull.INSTANCE);
            }
            list.add(row);
        }
        out.add("cabinets", list);
        return out;
    }

    // --- events ---------------------------------------------------------------------------

    JsonObject events(UUID player, @Nullable Map<String, String> params) {
        // A missing limit gives 20; other values are clamped to 1..20.
        int limit = clamp(parseInt(param(params, "limit")), 1, 20, 20);
        JsonObject out = new JsonObject();
        out.addProperty("asOf", ctx.nowMillis());
        JsonArray list = new JsonArray();
        for (JsonObject row : events.events(player, limit)) list.add(row);
        out.add("events", list);
        return out;
    }

    // --- wiki -----------------------------------------------------------------------------

    static JsonObject wiki(@Nullable Map<String, String> params) {
        // Uses the system clock directly, since this builder is static and has no context.
        long now = System.currentTimeMillis();
        String slug = params == null ? null : params.get("page");
        // A blank or missing page returns the page index instead of content.
        if (slug != null && !slug.isBlank()) {
            Optional<String> content = WikiLibrary.content(slug);
            // Any slug without content yields an error instead of an empty page.
            if (content.isEmpty()) return error("unknown page");
            JsonObject out = new JsonObject();
            out.addProperty("mod", "neroarcade");
            out.addProperty("slug", slug);
            out.addProperty("title", WikiLibrary.titleOf(slug));
            out.addProperty("format", "markdown");
            out.addProperty("content", content.get());
            out.addProperty("asOf", now);
            return out;
        }
        JsonObject out = new JsonObject();
        out.addProperty("mod", "neroarcade");
        out.addProperty("title", "NeroArcade");
        JsonArray pages = new JsonArray();
        for (WikiLibrary.Page page : WikiLibrary.pages()) {
            JsonObject p = new JsonObject();
            p.addProperty("slug", page.slug());
            p.addProperty("title", page.title());
            pages.add(p);
        }
        out.add("pages", pages);
        out.addProperty("asOf", now);
        return out;
    }

    // --- helpers --------------------------------------------------------------------------

    static JsonObject error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out;
    }

    static int bytes(JsonObject json) {
        // Measures the compact JSON in UTF-8, so non-ASCII titles cost two to four bytes per
        // character against the budget.
        return json.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    @Nullable
    private static String param(@Nullable Map<String, String> params, String key) {
        return params == null ? null : params.get(key);
    }

    @Nullable
    private static Integer parseInt(@Nullable String value) {
        // The length test runs before trimming and rejects more than six characters, bounding
        // results to at most 999999.
        if (value == null || value.isBlank() || value.length() > 6) return null;
        try {
            // Surrounding spaces are trimmed only after the length test, so " 12 " counts as four
            // characters.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int clamp(@Nullable Integer value, int min, int max, int fallback) {
        if (value == null) return fallback;
        // Only a null falls back; numbers are clamped, e.g. clamp(-5, 1, 20, 20) gives 1.
        return Math.max(min, Math.min(max, value));
    }
}
