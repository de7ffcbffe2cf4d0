package za.co.weldedor.neroarcade.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.compat.NbtCompat;
import za.co.weldedor.neroarcade.runtime.MatchResult;

/**
 * The high-score boards: one descending top-N list per cartridge and one
 * personal best per (cartridge, player), plus per-cartridge win and record
 * tallies. Scores only enter through {@link #record}, fed by a
 * {@link BusMatchResult}; the table stores a submitted score verbatim.
 *
 * <p>No block, entity or menu APIs are used here. Callers own persisting and
 * broadcasting any change.
 */
public final class LeaderboardTable {

    private static final String KEY_BOARDS = "boards";
    private static final String KEY_LEGACY_ROOT = "root";
    private static final String KEY_BOARD_ID = "id";
    private static final String KEY_TOP = "top";
    private static final String KEY_BESTS = "bests";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_SCORE = "score";
    private static final String KEY_AT = "at";
    private static final String KEY_NAME = "name";
    private static final String KEY_TALLIES = "tallies";
    private static final String KEY_WINS = "wins";
    private static final String KEY_RECORDS = "records";

    /**
     * Epoch placeholder for personal bests saved without a timestamp. It is never
     * a real time — {@link #purgeExpired} stamps unknown bests on first contact so
     * they age out normally.
     */
    static final long UNKNOWN_AT = -1L;
    /**
     * One scoreboard slot. {@code at} stamps when the score landed so
     * {@link #purgeExpired} can age out stale rows. {@code name} is the holder's
     * display name at submit time; null when none was given (and after a
     * player's names are stripped).
     */
    public record Entry(UUID uuid, int score, long at, @Nullable String name) {
        @Nullable
        public String name() {
            return name;
        }
    }

    /**
     * Immutable snapshot of one cartridge's board: the top list, the personal
     * bests map and the board's version.
     */
    public record Board(String cartridgeId, List<Entry> top, Map<UUID, Integer> personalBest, int version) {
        public Board {
            // The copies detach the snapshot from the live board, so later records do not change
            // it. LinkedHashMap keeps the bests in insertion order.
            top = List.copyOf(top);
            personalBest = Collections.unmodifiableMap(new LinkedHashMap<>(personalBest));
        }
    }

    private static final class MutableBoard {
        final List<Entry> top = new ArrayList<>();
        final Map<UUID, Integer> bests = new LinkedHashMap<>();
        final Map<UUID, Long> bestAt = new LinkedHashMap<>();
        int version;
    }

    /**
     * Highest score first; on equal scores the earlier stamp ranks higher, so a later tie never
     * overtakes a standing row. For example, 50@100 stays ahead of 50@200.
     */
    private static final Comparator<Entry> ORDER =
            Comparator.comparingInt(Entry::score).reversed().thenComparingLong(Entry::at);

    private final Map<String, MutableBoard> boards = new LinkedHashMap<>();
    // cartridge id -> {wins, records}
    private final Map<String, int[]> tallies = new LinkedHashMap<>();
    /**
     * The table version rises on every change, including tallies, restamps and board removals, so
     * callers can compare it to decide when to persist.
     */
    private int version;

    /** How many top rows are ranked when diffing positions around {@link #record}. */
    public static final int RECORD_WINDOW = 10;

    /**
     * Fold one match result into the boards. A null or abandoned result, or one
     * with no seats, records nothing.
     *
     * @param maxEntries top-N cap
     * @param names      seat uuid → display name at submit time, stamped on each top
     *                   row; may be null (no names) or return null to leave one unset
     * @return what happened
     */
    RecordOutcome record(BusMatchResult result, long nowEpoch, int maxEntries,
                         Function<UUID, String> names) {
        if (result == null || result.outcome() == MatchResult.Outcome.ABANDONED
                || result.seats().isEmpty()) {
            return RecordOutcome.NONE;
        }
        MutableBoard board = boards.computeIfAbsent(result.cartridgeId(), k -> new MutableBoard());
        Map<UUID, Integer> ranksBefore = ranks(board.top, RECORD_WINDOW);
        // With an empty board, MIN_VALUE makes any positive top score a new record.
        int topBefore = board.top.isEmpty() ? Integer.MIN_VALUE : board.top.get(0).score();
        // A zero or negative cap still keeps one row.
        int cap = Math.max(1, maxEntries);
        int newBest = 0;
        boolean changed = false;

        for (BusMatchResult.SeatResult seat : result.seats()) {
            // A non-positive score updates neither the personal best nor the top list.
            if (seat.score() <= 0) {
                continue; // an empty run is never a record
            }
            Integer before = board.bests.get(seat.uuid());
            if (before == null || seat.score() > before) {
                board.bests.put(seat.uuid(), seat.score());
                board.bestAt.put(seat.uuid(), nowEpoch);
                // One bit per seat number, so seats 0 to 31 map to distinct bits.
                newBest |= 1 << seat.seat();
                changed = true;
            }
            if (seat.dropped()) {
                // Mid-run leavers keep their personal best but do not take a
                // high-score slot.
                continue;
            }
            Entry existing = rowOf(board, seat.uuid());
            // An equal score is also a near-miss, so a repeat of the same score never refreshes
            // the row's stamp.
            if (existing != null && existing.score() >= seat.score()) {
                continue; // near-miss: standing top row kept, age intact
            }
            if (existing != null) {
                // The old row is removed before the new one is added, so each player holds at most
                // one top row per board.
                board.top.remove(existing);
            }
            // Either a null function or a null result leaves the row without a name.
            String name = names == null ? null : names.apply(seat.uuid());
            board.top.add(new Entry(seat.uuid(), seat.score(), nowEpoch, name));
            board.top.sort(ORDER);
            // Trimming after the sort drops the lowest rows, which can include the row just added.
            while (board.top.size() > cap) {
                board.top.remove(board.top.size() - 1);
            }
            changed = true;
        }
        int entered = 0;
        for (BusMatchResult.SeatResult seat : result.seats()) {
            Entry row = rowOf(board, seat.uuid());
            // A row counts as entered only if it carries this run's stamp and exact score, so a
            // new row that the trim just pushed off the list, or a near-miss that kept an older
            // row, sets no bit.
            if (row != null && row.at() == nowEpoch && row.score() == seat.score()) {
                // kept AND stamped: it earned a fresh slot in this run
                entered |= 1 << seat.seat();
            }
        }
        // The board was created by computeIfAbsent above, so an untouched empty one is removed
        // again.
        if (changed) {
            touch(board);
        } else if (board.top.isEmpty() && board.bests.isEmpty()) {
            // A brand-new board that earned nothing leaves no footprint.
            boards.remove(result.cartridgeId());
        }

        int wins = 0;
        int records = 0;
        if (isWin(result)) {
            int[] t = tallies.computeIfAbsent(result.cartridgeId(), k -> new int[2]);
            // At MAX_VALUE the count stays put instead of wrapping negative.
            t[0] = t[0] == Integer.MAX_VALUE ? t[0] : t[0] + 1; // saturates instead of overflowing
            wins = t[0];
            // Tallies bump only the table version. The board's own version tracks top rows and
            // bests.
            version++;
        }
        // A record needs the top row to be from this run and strictly above the previous top.
        // Matching the old top does not count, and ORDER keeps the older row first anyway.
        if (!board.top.isEmpty() && board.top.get(0).at() == nowEpoch
                && board.top.get(0).score() > topBefore) {
            int[] t = tallies.computeIfAbsent(result.cartridgeId(), k -> new int[2]);
            t[1] = t[1] == Integer.MAX_VALUE ? t[1] : t[1] + 1;
            records = t[1];
            version++;
        }
        return new RecordOutcome(newBest, entered, wins, records, displaced(ranksBefore, ranks(board.top, RECORD_WINDOW)));
    }

    /** The rank map of the first {@code window} rows (competition ranking, ties share). */
    static Map<UUID, Integer> ranks(List<Entry> top, int window) {
        Map<UUID, Integer> out = new LinkedHashMap<>();
        int rank = 0;
        int lastScore = Integer.MIN_VALUE;
        for (int i = 0; i < top.size() && i < window; i++) {
            Entry e = top.get(i);
            // This is competition ranking: scores 90, 90, 80 give ranks 1, 1, 3.
            if (i == 0 || e.score() != lastScore) {
                rank = i + 1;
                lastScore = e.score();
            }
            out.put(e.uuid(), rank);
        }
        return out;
    }

    /** Holders who fell to a worse rank or off the ranked window outright; climbs and
     *  unchanged ranks are left out. */
    static List<RecordOutcome.Displaced> displaced(Map<UUID, Integer> before, Map<UUID, Integer> after) {
        List<RecordOutcome.Displaced> out = new ArrayList<>();
        for (Map.Entry<UUID, Integer> e : before.entrySet()) {
            Integer now = after.get(e.getKey());
            // A null rank means the holder left the ranked window. Only holders from before are
            // checked, so newcomers are never listed.
            if (now == null || now > e.getValue()) {
                out.add(new RecordOutcome.Displaced(e.getKey(), now));
            }
        }
        return out;
    }

    /** Every board this player holds a personal best on, in board insertion order. */
    public List<Board> boardsWithBest(UUID player) {
        List<Board> out = new ArrayList<>();
        boards.forEach((id, b) -> {
            if (b.bests.containsKey(player)) {
                // Each Board is a copy, so the returned list does not follow later changes.
                out.add(new Board(id, b.top, b.bests, b.version));
            }
        });
        return out;
    }

    /** A WIN outcome with at least one seat ranked first that did not drop. */
    static boolean isWin(BusMatchResult result) {
        if (result.outcome() != MatchResult.Outcome.WIN) {
            return false;
        }
        for (BusMatchResult.SeatResult seat : result.seats()) {
            if (seat.rank() == 1 && !seat.dropped()) {
                return true;
            }
        }
        return false;
    }

    /** The {@code {wins, records}} tally for a board id; zeroes if none earned yet. */
    public int[] tally(String cartridgeId) {
        int[] t = tallies.get(cartridgeId);
        // The clone stops callers from changing the stored counts. A missing board gets fresh
        // zeroes.
        return t == null ? new int[2] : t.clone();
    }

    @Nullable
    private static Entry rowOf(MutableBoard board, UUID uuid) {
        for (Entry e : board.top) {
            if (e.uuid().equals(uuid)) {
                return e;
            }
        }
        return null;
    }

    private void touch(MutableBoard board) {
        board.version++;
        version++;
    }

    public Optional<Board> board(String cartridgeId) {
        MutableBoard b = boards.get(cartridgeId);
        return b == null ? Optional.empty() : Optional.of(new Board(cartridgeId, b.top, b.bests, b.version));
    }

    public int boardCount() {
        return boards.size();
    }

    public int version() {
        return version;
    }

    /**
     * Drop entries older than {@code retentionSeconds} and personal bests older
     * than {@code bestRetentionSeconds}, counting every top-row drop as well as
     * best drops. Expiring a top entry exposes the runner-up. Personal bests are
     * kept indefinitely by this overload, but leave with the account on
     * {@link #erase}.
     */
    public int purgeExpired(long nowEpoch, long retentionSeconds) {
        return purgeExpired(nowEpoch, retentionSeconds, Long.MAX_VALUE);
    }

    public int purgeExpired(long nowEpoch, long retentionSeconds, long bestRetentionSeconds) {
        // A negative retention is treated as zero.
        long cutoff = nowEpoch - Math.max(0, retentionSeconds);
        // MAX_VALUE means keep bests forever. No stamp is below MIN_VALUE, so nothing qualifies
        // for removal.
        long bestCutoff = bestRetentionSeconds == Long.MAX_VALUE ? Long.MIN_VALUE
                : nowEpoch - Math.max(0, bestRetentionSeconds);
        int removed = 0;
        var it = boards.entrySet().iterator();
        while (it.hasNext()) {
            MutableBoard b = it.next().getValue();
            int before = b.top.size();
            b.top.removeIf(e -> e.at() < cutoff);
            int gone = before - b.top.size();
            // Stamp bests without a known time (see UNKNOWN_AT) as fresh.
            for (var at : b.bestAt.entrySet()) {
                if (at.getValue() == UNKNOWN_AT) {
                    at.setValue(nowEpoch);
                    version++;
                }
            }
            var bests = b.bestAt.entrySet().iterator();
            while (bests.hasNext()) {
                var at = bests.next();
                // Best expiry removes the score and its stamp together, leaving any top row in
                // place.
                if (at.getValue() < bestCutoff) {
                    b.bests.remove(at.getKey());
                    bests.remove();
                    gone++;
                }
            }
            if (gone > 0) {
                removed += gone;
                touch(b);
            }
            // This check also removes boards that were already empty, not just ones emptied in
            // this pass.
            if (b.top.isEmpty() && b.bests.isEmpty()) {
                it.remove(); // no footprint for an emptied board
                version++;
            }
        }
        return removed;
    }

    /**
     * Null the recorded display name on every top row held by a player without
     * dropping the score. Returns true if any name was cleared, so the caller knows
     * to re-persist / broadcast. The UUID stays; only the name goes.
     */
    public boolean stripNames(UUID player) {
        boolean changed = false;
        for (MutableBoard b : boards.values()) {
            for (int i = 0; i < b.top.size(); i++) {
                Entry e = b.top.get(i);
                if (e.uuid().equals(player) && e.name() != null) {
                    // Score and stamp are unchanged, so the row keeps its position without
                    // re-sorting.
                    b.top.set(i, new Entry(e.uuid(), e.score(), e.at(), null));
                    touch(b);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Wipe every trace of one account from the boards: top rows, personal bests (and
     * their timestamps, which {@link #holds} also reads), and any emptied board.
     * Broader than {@link #stripNames}, which keeps the scores.
     */
    public boolean erase(UUID player) {
        boolean changed = false;
        var it = boards.entrySet().iterator();
        while (it.hasNext()) {
            MutableBoard b = it.next().getValue();
            boolean gone = b.top.removeIf(e -> e.uuid().equals(player));
            gone |= b.bests.remove(player) != null;
            // The stamp is removed even if no best existed, so that holds() no longer reports the
            // player.
            b.bestAt.remove(player);
            if (gone) {
                touch(b);
                changed = true;
            }
            if (b.top.isEmpty() && b.bests.isEmpty()) {
                it.remove();
            }
        }
        if (changed) {
            version++;
        }
        return changed;
    }

    /** The epoch at which this player's personal best on a board was set; empty if
     *  they hold none there. Bests loaded without a stamp carry {@link #UNKNOWN_AT}. */
    public Optional<Long> bestSetAt(String cartridgeId, UUID player) {
        MutableBoard b = boards.get(cartridgeId);
        return b == null ? Optional.empty() : Optional.ofNullable(b.bestAt.get(player));
    }

    /**
     * True when the player holds any standing on the boards — a personal best,
     * a best timestamp, or a top-N row.
     */
    public boolean holds(UUID player) {
        for (MutableBoard b : boards.values()) {
            // bestAt is checked too, so a stamp left without its best still counts as standing.
            if (b.bests.containsKey(player) || b.bestAt.containsKey(player)
                    || rowOf(b, player) != null) {
                return true;
            }
        }
        return false;
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        boards.forEach((id, b) -> {
            CompoundTag board = new CompoundTag();
            board.putString(KEY_BOARD_ID, id);
            ListTag top = new ListTag();
            for (Entry e : b.top) {
                CompoundTag row = new CompoundTag();
                row.putString(KEY_UUID, e.uuid().toString());
                row.putInt(KEY_SCORE, e.score());
                row.putLong(KEY_AT, e.at());
                if (e.name() != null) {
                    row.putString(KEY_NAME, e.name());
                }
                top.add(row);
            }
            board.put(KEY_TOP, top);
            ListTag bests = new ListTag();
            b.bests.forEach((uuid, score) -> {
                CompoundTag row = new CompoundTag();
                row.putString(KEY_UUID, uuid.toString());
                row.putInt(KEY_SCORE, score);
                // Unknown bests write no stamp; they load back as unknown.
                long at = b.bestAt.getOrDefault(uuid, UNKNOWN_AT);
                // Omitting the stamp keeps the UNKNOWN_AT sentinel out of saved data. load()
                // restores it through the orElse default.
                if (at != UNKNOWN_AT) {
                    row.putLong(KEY_AT, at);
                }
                bests.add(row);
            });
            board.put(KEY_BESTS, bests);
            list.add(board);
        });
        root.put(KEY_BOARDS, list);
        // Tallies exist only for boards that earned a win or a record.
        ListTag tallyList = new ListTag();
        tallies.forEach((id, t) -> {
            CompoundTag row = new CompoundTag();
            row.putString(KEY_BOARD_ID, id);
            row.putInt(KEY_WINS, t[0]);
            row.putInt(KEY_RECORDS, t[1]);
            tallyList.add(row);
        });
        root.put(KEY_TALLIES, tallyList);
        return root;
    }

    /** A board or tally row's key: the non-empty id, else a non-empty legacy {@code "root"}. */
    private static Optional<String> boardKey(CompoundTag row) {
        // An empty id falls through to the legacy key, and an empty legacy key yields no key at
        // all.
        Optional<String> id = NbtCompat.getString(row, KEY_BOARD_ID).filter(s -> !s.isEmpty());
        return id.isPresent() ? id : NbtCompat.getString(row, KEY_LEGACY_ROOT).filter(s -> !s.isEmpty());
    }

    /**
     * Rebuild a table from {@link #save()}'s shape. Rows without an id fall back to
     * the legacy {@code "root"} key; malformed board rows are skipped and logged.
     * An empty or absent tag loads as an empty table.
     */
    public static LeaderboardTable load(CompoundTag root) {
        LeaderboardTable table = new LeaderboardTable();
        // Tallies first; each row is read independently, so one without a key
        // does not affect the rest.
        ListTag tallyList = NbtCompat.getList(root, KEY_TALLIES).orElseGet(ListTag::new);
        for (int i = 0; i < tallyList.size(); i++) {
            NbtCompat.getCompound(tallyList, i).ifPresent(row -> boardKey(row).ifPresent(id ->
                    table.tallies.put(id, new int[] {
                            Math.max(0, NbtCompat.getIntOr(row, KEY_WINS, 0)),
                            Math.max(0, NbtCompat.getIntOr(row, KEY_RECORDS, 0))})));
        }
        Optional<ListTag> list = NbtCompat.getList(root, KEY_BOARDS);
        if (list.isEmpty()) {
            // Tallies read above are kept even without boards.
            return table; // no boards key: nothing more to load
        }
        for (int i = 0; i < list.get().size(); i++) {
            Optional<CompoundTag> board = NbtCompat.getCompound(list.get(), i);
            if (board.isEmpty()) {
                continue;
            }
            try {
                // Any missing field, missing row or bad UUID throws here, and the whole board is
                // skipped rather than loaded partially.
                String id = boardKey(board.get()).orElseThrow();
                MutableBoard b = new MutableBoard();
                ListTag top = NbtCompat.getList(board.get(), KEY_TOP).orElseGet(ListTag::new);
                for (int r = 0; r < top.size(); r++) {
                    CompoundTag row = NbtCompat.getCompound(top, r).orElseThrow();
                    b.top.add(new Entry(
                            UUID.fromString(NbtCompat.getString(row, KEY_UUID).orElseThrow()),
                            NbtCompat.getInt(row, KEY_SCORE).orElseThrow(),
                            NbtCompat.getLong(row, KEY_AT).orElseThrow(),
                            NbtCompat.getString(row, KEY_NAME).orElse(null))); // absent on rows without a name
                }
                // Stored order is not trusted. Rows are re-sorted so the ORDER invariant holds
                // after load, though the list is not trimmed to any cap.
                b.top.sort(ORDER);
                ListTag bests = NbtCompat.getList(board.get(), KEY_BESTS).orElseGet(ListTag::new);
                for (int r = 0; r < bests.size(); r++) {
                    CompoundTag row = NbtCompat.getCompound(bests, r).orElseThrow();
                    UUID who = UUID.fromString(NbtCompat.getString(row, KEY_UUID).orElseThrow());
                    b.bests.put(who, NbtCompat.getInt(row, KEY_SCORE).orElseThrow());
                    // Bests without a stamp load as UNKNOWN_AT until purgeExpired stamps them.
                    b.bestAt.put(who, NbtCompat.getLong(row, KEY_AT).orElse(UNKNOWN_AT)); // absent on unstamped rows
                }
                table.boards.put(id, b);
            } catch (RuntimeException malformed) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] skipping malformed leaderboard {} ({})",
                        i, malformed.getClass().getSimpleName());
            }
        }
        return table;
    }
}
