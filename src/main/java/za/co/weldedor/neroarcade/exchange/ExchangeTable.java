package za.co.weldedor.neroarcade.exchange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.compat.NbtCompat;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.privacy.Tombstones;

/**
 * The published-cartridge catalogue together with each player's held drafts, bounded and
 * versioned ({@link #version}) so callers can tell when it changed.
 *
 * <p>At most {@code cap} <em>different</em> cartridges can be listed at once;
 * re-publishing the <em>same</em> cartridge replaces its listing in place (its plays and
 * hearts survive), and is allowed even when full.
 *
 * <p>Engagement counters saturate instead of overflowing.
 */
public final class ExchangeTable {
    public enum PublishStatus { PUBLISHED, REPLACED, FULL, AUTHOR_FULL, NOT_OWNER }

    /**
     * The outcome of a publish. The {@link Listing} is returned directly; on a failed
     * publish it is empty.
     */
    public record PublishResult(PublishStatus status, Optional<Listing> listing) {}

    public enum DraftStatus { ADDED, REPLACED, FULL }

    /** Public browse ordering: most hearts, newest publish time, then stable listing id. */
    public static final Comparator<Listing> BROWSE_ORDER = Comparator
            .comparingInt(Listing::hearts).reversed()
            .thenComparing(Comparator.comparingLong(Listing::publishedAt).reversed())
            .thenComparingInt(Listing::listingId);

    private static final String KEY_NEXT = "next_id";
    private static final String KEY_LISTINGS = "listings";
    private static final String KEY_DRAFTS = "drafts";
    private static final String KEY_ID = "id";
    private static final String KEY_GAME = "game";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_CREDIT = "credit";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_PLAYS = "plays";
    private static final String KEY_HEARTS = "hearts";
    private static final String KEY_AT = "at";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_DOWNLOADS_PENDING = "downloads_pending";

    private final List<Listing> listings = new ArrayList<>();
    private final Map<UUID, List<Draft>> drafts = new LinkedHashMap<>();
    /** Kiosk downloads per listing id not yet drained. */
    private final Map<Integer, Integer> downloadsPending = new LinkedHashMap<>();
    private int nextListingId = 1;
    private int version = 0;

    /**
     * Publishes {@code def} into the catalogue. Re-publishing the same cartridge id replaces
     * its listing in place; a <em>new</em> listing is refused at the server-wide {@code cap}.
     * Only the listing's own author may replace it.
     */
    public PublishResult publish(GameDef def, UUID authorUuid, Optional<String> credit,
                                 List<String> tags, long now, int cap) {
        return publish(def, authorUuid, credit, tags, now, cap, 0);
    }

    /**
     * As above, plus a per-author cap on NEW listings; re-listing an existing id is not
     * affected by it. {@code 0} means "no per-author cap".
     */
    public PublishResult publish(GameDef def, UUID authorUuid, Optional<String> credit,
                                 List<String> tags, long now, int cap, int authorCap) {
        return publish(def, authorUuid, credit, tags, now, cap, authorCap, false);
    }

    /**
     * As above; {@code canForceWithdraw} lets the caller replace another author's listing,
     * keeping the plays and hearts of the listing it replaces.
     */
    public PublishResult publish(GameDef def, UUID authorUuid, Optional<String> credit,
                                 List<String> tags, long now, int cap, int authorCap,
                                 boolean canForceWithdraw) {
        for (int i = 0; i < listings.size(); i++) {
            Listing old = listings.get(i);
            if (!old.cartridgeId().equals(def.id())) continue;
            if (!canForceWithdraw && !old.authorUuid().equals(authorUuid)) {
                return new PublishResult(PublishStatus.NOT_OWNER, Optional.empty());
            }
            Listing replaced = new Listing(old.listingId(), def, authorUuid, credit, tags,
                    old.plays(), old.hearts(), old.publishedAt());
            listings.set(i, replaced);
            version++;
            return new PublishResult(PublishStatus.REPLACED, Optional.of(replaced));
        }
        if (listings.size() >= Math.max(1, cap)) {
            return new PublishResult(PublishStatus.FULL, Optional.empty());
        }
        if (authorCap > 0 && listingCount(authorUuid) >= authorCap) {
            return new PublishResult(PublishStatus.AUTHOR_FULL, Optional.empty());
        }
        Listing fresh = new Listing(nextListingId++, def, authorUuid, credit, tags, 0, 0, now);
        listings.add(fresh);
        version++;
        return new PublishResult(PublishStatus.PUBLISHED, Optional.of(fresh));
    }

    /** How many listings {@code author} currently holds. O(n) — n is bounded by the cap. */
    public int listingCount(UUID author) {
        int n = 0;
        for (Listing l : listings) {
            if (l.authorUuid().equals(author)) n++;
        }
        return n;
    }

    /**
     * Removes every listing {@code author} holds. Engagement counters of unrelated listings
     * are untouched. Returns how many listings were removed.
     */
    public int unpublishBy(UUID author) {
        int before = listings.size();
        listings.removeIf(l -> l.authorUuid().equals(author));
        int removed = before - listings.size();
        if (removed > 0) version++;
        return removed;
    }

    /** Removes and returns a listing by id, empty if absent. */
    public Optional<Listing> unpublish(int listingId) {
        Iterator<Listing> it = listings.iterator();
        while (it.hasNext()) {
            Listing l = it.next();
            if (l.listingId() == listingId) {
                it.remove();
                version++;
                return Optional.of(l);
            }
        }
        return Optional.empty();
    }

    public Optional<Listing> listing(int listingId) {
        return listings.stream().filter(l -> l.listingId() == listingId).findFirst();
    }

    public Optional<Listing> listingByCartridgeId(String cartridgeId) {
        return listings.stream().filter(l -> l.cartridgeId().equals(cartridgeId)).findFirst();
    }

    /** Newest listing in one whole lineage family. */
    public Optional<Listing> listingForRoot(String lineageRoot) {
        return listings.stream()
                .filter(l -> l.lineageRoot().equals(lineageRoot))
                .max(Comparator.comparingLong(Listing::publishedAt)
                        .thenComparingInt(Listing::listingId));
    }

    /** An author's own listings, newest first. */
    public List<Listing> listingsBy(UUID author) {
        return listings.stream().filter(l -> l.authorUuid().equals(author))
                .sorted(Comparator.comparingLong(Listing::publishedAt).reversed()
                        .thenComparing(Comparator.comparingInt(Listing::listingId).reversed()))
                .toList();
    }

    /** Every listing, sorted by {@link #BROWSE_ORDER}. */
    public List<Listing> browse() {
        List<Listing> sorted = new ArrayList<>(listings);
        sorted.sort(BROWSE_ORDER);
        return sorted;
    }

    public int size() {
        return listings.size();
    }

    /**
     * How many listings are NOT by {@code author}.
     *
     * @param author the viewer
     * @return the count of listings authored by anyone else
     */
    public int sizeExcluding(UUID author) {
        return listings.size() - listingCount(author);
    }

    public int nextListingId() {
        return nextListingId;
    }

    /** Bumps a listing's replay count (saturating); false if it is gone. */
    public boolean countPlay(String cartridgeId) {
        for (int i = 0; i < listings.size(); i++) {
            Listing l = listings.get(i);
            if (l.cartridgeId().equals(cartridgeId)) {
                listings.set(i, l.withPlays(saturatingInc(l.plays())));
                version++;
                return true;
            }
        }
        return false;
    }

    /** Bumps a listing's hearts (saturating); returns the new count, {@code -1} if gone. */
    public int heart(int listingId) {
        for (int i = 0; i < listings.size(); i++) {
            Listing l = listings.get(i);
            if (l.listingId() == listingId) {
                Listing hearted = l.withHearts(saturatingInc(l.hearts()));
                listings.set(i, hearted);
                version++;
                return hearted.hearts();
            }
        }
        return -1;
    }

    /** Counts one kiosk download of {@code listingId}; false if the listing is gone. */
    public boolean countDownload(int listingId) {
        if (listing(listingId).isEmpty()) return false;
        downloadsPending.merge(listingId, 1, (a, b) -> saturatingInc(a));
        return true;
    }

    /** Downloads accumulated for {@code listingId} since the last drain (zero if none). */
    public int downloadsPending(int listingId) {
        return downloadsPending.getOrDefault(listingId, 0);
    }

    /**
     * Returns and clears the pending download counts, skipping zero-count listings and
     * entries for listings since withdrawn (their counts are dropped with them). Does NOT
     * touch {@link #version}.
     */
    public Map<Integer, Integer> drainDownloads() {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (Listing l : listings) {
            int n = downloadsPending.getOrDefault(l.listingId(), 0);
            if (n > 0) out.put(l.listingId(), n);
        }
        downloadsPending.clear();
        return out;
    }

    private static int saturatingInc(int value) {
        return value == Integer.MAX_VALUE ? value : value + 1;
    }

    /**
     * Deposits {@code def} into {@code owner}'s drafts, which hold up to {@code maxDrafts}
     * entries. Re-depositing the same cartridge id refreshes that slot in place (kept at its
     * position). A NEW id never evicts another: a full bucket reports {@code FULL} instead.
     */
    public DraftStatus addDraft(UUID owner, GameDef def, long now, int maxDrafts) {
        List<Draft> bucket = drafts.computeIfAbsent(owner, k -> new ArrayList<>());
        for (int i = 0; i < bucket.size(); i++) {
            if (bucket.get(i).cartridgeId().equals(def.id())) {
                bucket.set(i, new Draft(owner, def, now));
                version++;
                return DraftStatus.REPLACED;
            }
        }
        if (bucket.size() >= Math.max(1, maxDrafts)) {
            if (bucket.isEmpty()) drafts.remove(owner); // never leave an empty bucket
            return DraftStatus.FULL;
        }
        bucket.add(new Draft(owner, def, now));
        version++;
        return DraftStatus.ADDED;
    }

    /** A player's held drafts in deposit order (empty list if none). */
    public List<Draft> drafts(UUID owner) {
        return List.copyOf(drafts.getOrDefault(owner, List.of()));
    }

    /** The held draft for one cartridge id, or empty. */
    public Optional<Draft> draft(UUID owner, String cartridgeId) {
        return drafts.getOrDefault(owner, List.of()).stream()
                .filter(d -> d.cartridgeId().equals(cartridgeId)).findFirst();
    }

    /**
     * Removes and returns the draft at {@code index} in {@code owner}'s bucket, or empty if
     * the index is out of range.
     */
    public Optional<Draft> takeDraft(UUID owner, int index) {
        List<Draft> bucket = drafts.get(owner);
        if (bucket == null || index < 0 || index >= bucket.size()) return Optional.empty();
        Draft d = bucket.remove(index);
        if (bucket.isEmpty()) drafts.remove(owner);
        version++;
        return Optional.of(d);
    }

    /** Removes one player's held draft by cartridge id; true if it was present. */
    public boolean removeDraft(UUID owner, String cartridgeId) {
        List<Draft> bucket = drafts.get(owner);
        if (bucket == null || !bucket.removeIf(d -> d.cartridgeId().equals(cartridgeId))) {
            return false;
        }
        if (bucket.isEmpty()) drafts.remove(owner);
        version++;
        return true;
    }

    /**
     * Drops every held draft whose deposit is older than {@code now - maxAgeSeconds}.
     * Returns how many were purged.
     */
    public int purgeDrafts(long now, long maxAgeSeconds) {
        long cutoff = now - Math.max(0, maxAgeSeconds);
        int removed = 0;
        Iterator<Map.Entry<UUID, List<Draft>>> it = drafts.entrySet().iterator();
        while (it.hasNext()) {
            List<Draft> bucket = it.next().getValue();
            int before = bucket.size();
            bucket.removeIf(d -> d.createdAt() < cutoff);
            removed += before - bucket.size();
            if (bucket.isEmpty()) it.remove(); // never leave an empty bucket
        }
        if (removed > 0) version++;
        return removed;
    }

    /**
     * Strips written credit from every listing {@code player} authored and from every draft
     * whose cartridge names {@code player} as author, wherever it is held. Cartridge ids are
     * untouched. Returns whether anything changed.
     */
    public boolean stripCredit(UUID player) {
        boolean changed = false;
        for (int i = 0; i < listings.size(); i++) {
            Listing l = listings.get(i);
            if (!authoredBy(l, player)
                    || (l.credit().isEmpty() && l.gameDef().authorCredit().isEmpty())) {
                continue;
            }
            listings.set(i, new Listing(l.listingId(), withoutCredit(l.gameDef()),
                    l.authorUuid(), Optional.empty(), l.genreTags(),
                    l.plays(), l.hearts(), l.publishedAt()));
            changed = true;
        }
        for (List<Draft> bucket : drafts.values()) {
            for (int i = 0; i < bucket.size(); i++) {
                Draft d = bucket.get(i);
                if (d.gameDef().authorUuid().filter(player::equals).isEmpty()
                        || d.gameDef().authorCredit().isEmpty()) {
                    continue;
                }
                bucket.set(i, new Draft(d.owner(), withoutCredit(d.gameDef()), d.createdAt()));
                changed = true;
            }
        }
        if (changed) version++;
        return changed;
    }

    /**
     * Removes every listing {@code player} holds, and tombstones the author slot and credit
     * of the remaining listings whose cartridge names {@code player} as author.
     *
     * @return whether anything changed
     */
    public boolean eraseListings(UUID player) {
        boolean changed = listings.removeIf(l -> l.authorUuid().equals(player));
        for (int i = 0; i < listings.size(); i++) {
            Listing l = listings.get(i);
            if (l.gameDef().authorUuid().filter(player::equals).isEmpty()) continue;
            listings.set(i, new Listing(l.listingId(), tombstoned(l.gameDef()),
                    l.authorUuid(), Optional.empty(), l.genreTags(),
                    l.plays(), l.hearts(), l.publishedAt()));
            changed = true;
        }
        if (changed) version++;
        return changed;
    }

    /**
     * Removes every draft {@code player} HOLDS and tombstones the player's authorship in
     * draft copies held by others. Returns whether anything changed.
     */
    public boolean eraseDrafts(UUID player) {
        boolean changed = drafts.remove(player) != null;
        for (List<Draft> bucket : drafts.values()) {
            for (int i = 0; i < bucket.size(); i++) {
                Draft d = bucket.get(i);
                if (d.gameDef().authorUuid().filter(player::equals).isEmpty()) continue;
                bucket.set(i, new Draft(d.owner(), tombstoned(d.gameDef()), d.createdAt()));
                changed = true;
            }
        }
        if (changed) version++;
        return changed;
    }

    /** True iff {@code player} holds a listing or is named as author of a listed cartridge. */
    public boolean holdsAuthor(UUID player) {
        return listings.stream().anyMatch(l -> authoredBy(l, player));
    }

    /**
     * True iff {@code player} has drafts of their own, or is named as author of a draft
     * held by someone else.
     */
    public boolean holdsDrafts(UUID player) {
        if (drafts.containsKey(player)) return true;
        return drafts.values().stream().flatMap(Collection::stream)
                .anyMatch(d -> d.gameDef().authorUuid().filter(player::equals).isPresent());
    }

    private static boolean authoredBy(Listing l, UUID player) {
        return l.authorUuid().equals(player)
                || l.gameDef().authorUuid().filter(player::equals).isPresent();
    }

    private static GameDef withoutCredit(GameDef d) {
        return new GameDef(d.schemaVersion(), d.id(), d.title(), d.authorUuid(), Optional.empty(),
                d.lineage(), d.seed(), d.slots(), d.createdAt(), d.revision());
    }

    private static GameDef tombstoned(GameDef d) {
        return new GameDef(d.schemaVersion(), d.id(), d.title(),
                Optional.of(Tombstones.ERASED_AUTHOR),
                Optional.empty(), d.lineage(), d.seed(), d.slots(), d.createdAt(), d.revision());
    }

    /** Bumps whenever the listings or drafts change. */
    public int version() {
        return version;
    }

    /** Serialises the table; entries that no longer encode are skipped. */
    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.putInt(KEY_NEXT, nextListingId);
        ListTag rows = new ListTag();
        for (Listing l : listings) {
            // A listing that fails to encode is dropped rather than aborting the whole save.
            Optional<CompoundTag> game = encode(l.gameDef());
            if (game.isEmpty()) continue;
            CompoundTag row = new CompoundTag();
            row.putInt(KEY_ID, l.listingId());
            row.put(KEY_GAME, game.get());
            row.putString(KEY_AUTHOR, l.authorUuid().toString());
            l.credit().ifPresent(c -> row.putString(KEY_CREDIT, c));
            ListTag tags = new ListTag();
            l.genreTags().forEach(t -> tags.add(StringTag.valueOf(t)));
            row.put(KEY_TAGS, tags);
            row.putInt(KEY_PLAYS, l.plays());
            row.putInt(KEY_HEARTS, l.hearts());
            row.putLong(KEY_AT, l.publishedAt());
            // Undrained downloads are kept across restarts.
            int pending = downloadsPending.getOrDefault(l.listingId(), 0);
            if (pending > 0) row.putInt(KEY_DOWNLOADS_PENDING, pending);
            rows.add(row);
        }
        root.put(KEY_LISTINGS, rows);
        ListTag draftRows = new ListTag();
        drafts.forEach((owner, bucket) -> {
            for (Draft d : bucket) {
                // A draft that fails to encode is dropped rather than aborting the save.
                Optional<CompoundTag> draftGame = encode(d.gameDef());
                if (draftGame.isEmpty()) continue;
                CompoundTag draftRow = new CompoundTag();
                draftRow.putString(KEY_OWNER, owner.toString());
                draftRow.put(KEY_GAME, draftGame.get());
                draftRow.putLong(KEY_AT, d.createdAt());
                draftRows.add(draftRow);
            }
        });
        root.put(KEY_DRAFTS, draftRows);
        return root;
    }

    /** Encodes {@code def}, or empty when validation rejects it, so save never throws here. */
    private static Optional<CompoundTag> encode(GameDef def) {
        try {
            return Optional.of(CartridgeValidator.encode(def));
        } catch (ValidationError tooLarge) {
            return Optional.empty();
        }
    }

    private static GameDef decode(Tag tag) {
        return GameDef.CODEC.parse(NbtOps.INSTANCE, tag)
                .result().orElseThrow();
    }

    /**
     * Loads the saved table. Malformed rows are dropped (with a warning) rather than failing
     * the whole table.
     */
    public static ExchangeTable load(CompoundTag root) {
        ExchangeTable table = new ExchangeTable();
        int maxId = 0;
        ListTag rows = NbtCompat.getList(root, KEY_LISTINGS).orElseGet(ListTag::new);
        for (int i = 0; i < rows.size(); i++) {
            try {
                CompoundTag row = NbtCompat.getCompound(rows, i).orElseThrow();
                List<String> tags = new ArrayList<>();
                ListTag tagList = NbtCompat.getList(row, KEY_TAGS).orElseGet(ListTag::new);
                for (int t = 0; t < tagList.size(); t++) {
                    NbtCompat.getString(tagList, t).ifPresent(word -> GenreTags.add(tags, word));
                }
                Listing l = new Listing(
                        NbtCompat.getInt(row, KEY_ID).orElseThrow(),
                        decode(row.get(KEY_GAME)),
                        UUID.fromString(NbtCompat.getString(row, KEY_AUTHOR).orElseThrow()),
                        NbtCompat.getString(row, KEY_CREDIT), tags,
                        Math.max(0, NbtCompat.getIntOr(row, KEY_PLAYS, 0)),
                        Math.max(0, NbtCompat.getIntOr(row, KEY_HEARTS, 0)),
                        NbtCompat.getLongOr(row, KEY_AT, 0L));
                table.listings.add(l);
                int pending = Math.max(0, NbtCompat.getIntOr(row, KEY_DOWNLOADS_PENDING, 0));
                if (pending > 0) table.downloadsPending.put(l.listingId(), pending);
                maxId = Math.max(maxId, l.listingId());
            } catch (RuntimeException malformed) {
                NeroArcadeCommon.LOGGER.warn(
                        "[NeroArcade] skipping malformed exchange listing {} ({})",
                        i, malformed.getClass().getSimpleName());
            }
        }
        table.nextListingId = Math.max(maxId + 1, NbtCompat.getIntOr(root, KEY_NEXT, 1));
        ListTag draftRows = NbtCompat.getList(root, KEY_DRAFTS).orElseGet(ListTag::new);
        for (int i = 0; i < draftRows.size(); i++) {
            try {
                CompoundTag row = NbtCompat.getCompound(draftRows, i).orElseThrow();
                UUID owner = UUID.fromString(NbtCompat.getString(row, KEY_OWNER).orElseThrow());
                table.drafts.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Draft(
                        owner, decode(row.get(KEY_GAME)),
                        NbtCompat.getLongOr(row, KEY_AT, 0L)));
            } catch (RuntimeException malformed) {
                NeroArcadeCommon.LOGGER.warn(
                        "[NeroArcade] skipping malformed exchange draft {} ({})",
                        i, malformed.getClass().getSimpleName());
            }
        }
        return table;
    }
}
