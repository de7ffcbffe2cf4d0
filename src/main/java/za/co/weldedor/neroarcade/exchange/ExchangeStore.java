package za.co.weldedor.neroarcade.exchange;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.privacy.BackupHook;
import za.co.weldedor.neroarcade.privacy.StoreAccess;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The Cartridge Exchange — world state for the server-wide community catalog.
 *
 * <p>A thin {@link SavedData} wrapper over {@link ExchangeTable}: it persists via {@code CompoundTag.CODEC.xmap}, holds
 * the {@link SavedDataType} and {@link #ACCESS}, and routes every write through a {@code setDirty()} wrapper. It lives in
 * the overworld data storage.
 */
@SuppressWarnings("EI_EXPOSE_REP")
public final class ExchangeStore extends SavedData {

    /** Durable recovery key for this exchange catalog. */
    public static final String RECOVERY_NAME = "neroarcade:exchange";
    /** Seconds a draft lives before {@link #purgeDrafts} sweeps it (30 days). */
    public static final long DRAFT_RETENTION_SECONDS = 2_592_000L;

    @SuppressWarnings("PMD")
    private static final Codec<ExchangeStore> CODEC =
            CompoundTag.CODEC.xmap(tag -> new ExchangeStore(ExchangeTable.load(tag)), store -> store.table.save());

    @SuppressWarnings("NullableProblems")
    private static final Supplier<ExchangeStore> FACTORY = ExchangeStore::new;

    @SuppressWarnings("PMD")
    public static final SavedDataType<ExchangeStore> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("neroarcade", "exchange"), FACTORY, CODEC);

    /** Function handle to the overworld-stored exchange state. */
    public static final StoreAccess<ExchangeStore> ACCESS = new StoreAccess<>(ExchangeStore::get);

    private final ExchangeTable table;

    /**
     * The fixed, synthetic author UUID every showcase listing is published under. {@link #publishedCount} excludes
     * listings by this author.
     */
    public static final UUID SHOWCASE_AUTHOR = UUID.fromString("00000000-0000-4000-8000-00006a11e7a0");

    public ExchangeStore() {
        this(new ExchangeTable());
    }

    /** Builds a store over an already-populated {@link ExchangeTable}. */
    public static ExchangeStore of(ExchangeTable table) {
        return new ExchangeStore(table);
    }

    private ExchangeStore(ExchangeTable table) {
        this.table = table;
    }

    /** Loads the per-world exchange from the overworld's data storage through {@link SavedDataRecovery}. */
    public static ExchangeStore get(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, ExchangeStore::new, RECOVERY_NAME);
    }

    ExchangeTable table() {
        return table;
    }

    public int version() {
        return table.version();
    }

    // ── reads ───────────────────────────────────────────────────────────────────────────────────────────────────────

    public List<Listing> browse() {
        return table.browse();
    }

    public Optional<Listing> listing(int listingId) {
        return table.listing(listingId);
    }

    /** The listing indexing {@code cartridgeId}, if published — finds a shared title without needing its integer id. */
    public Optional<Listing> listingByCartridgeId(String cartridgeId) {
        return table.listingByCartridgeId(cartridgeId);
    }

    /** The live listing standing for cartridge family {@code lineageRoot}, if published. */
    public Optional<Listing> listingForRoot(String lineageRoot) {
        return table.listingForRoot(lineageRoot);
    }

    public List<Listing> listingsBy(UUID author) {
        return table.listingsBy(author);
    }

    public List<Draft> drafts(UUID owner) {
        return table.drafts(owner);
    }

    public Optional<Draft> draft(UUID owner, String cartridgeId) {
        return table.draft(owner, cartridgeId);
    }

    public int draftsUsed(UUID owner) {
        return table.drafts(owner).size();
    }

    public int size() {
        return table.size();
    }

    /** Published listings excluding the showcase listings by {@link #SHOWCASE_AUTHOR}. */
    public int publishedCount() {
        return table.sizeExcluding(SHOWCASE_AUTHOR);
    }

    /** Whether {@code cartridgeId} is currently listed by an author other than {@code requester}. */
    public boolean isListedByOther(String cartridgeId, UUID requester) {
        return table.listingByCartridgeId(cartridgeId).filter(l -> !l.authorUuid().equals(requester)).isPresent();
    }

    // ── writes (auto-dirty wrappers) ────────────────────────────────────────────────────────────────────────────────

    /**
     * Publishes {@code def} as {@code author}'s listing (see {@link ExchangeTable#publish}), under
     * {@link NeroArcadeConfig#EXCHANGE_MAX_LISTINGS} and {@code authorCap}. Marks dirty and backs up on PUBLISHED or
     * REPLACED; any other outcome leaves the store untouched.
     */
    ExchangeTable.PublishResult publish(
            MinecraftServer server,
            GameDef def,
            UUID author,
            Optional<String> credit,
            List<String> tags,
            long now,
            int authorCap,
            boolean op) {
        ExchangeTable.PublishResult result = table.publish(
                def,
                author,
                credit,
                tags,
                now,
                NeroArcadeConfig.EXCHANGE_MAX_LISTINGS.get(),
                authorCap,
                op);
        if (result.status() == ExchangeTable.PublishStatus.PUBLISHED
                || result.status() == ExchangeTable.PublishStatus.REPLACED) {
            changed(server);
        }
        return result;
    }

    /**
     * Publishes each of {@code defs} as a showcase listing by {@code author}, credited {@code credit} and tagged by
     * genre ({@link GenreTags}). A def whose code fails {@link CartridgeValidator} is skipped. Each publish runs with
     * {@code authorCap} 0 and {@code op} set. Returns how many were published or replaced; marks dirty only when
     * something landed.
     */
    public int publishShowcase(MinecraftServer server, List<GameDef> defs, UUID author, String credit, long now) {
        int n = 0;
        for (GameDef def : defs) {
            List<String> tags;
            try {
                tags = GenreTags.of(CartridgeValidator.validate(def));
            } catch (ValidationError invalid) {
                // An invalid showcase entry is skipped, never published.
                continue;
            }
            ExchangeTable.PublishResult result = table.publish(
                    def,
                    author,
                    Optional.of(credit),
                    tags,
                    now,
                    NeroArcadeConfig.EXCHANGE_MAX_LISTINGS.get(),
                    0,
                    true);
            if (result.status() == ExchangeTable.PublishStatus.PUBLISHED
                    || result.status() == ExchangeTable.PublishStatus.REPLACED) {
                n++;
            }
        }
        if (n > 0) {
            changed(server);
        }
        return n;
    }

    /**
     * Removes every listing by {@code author} and marks dirty once if that removed any. Returns how many were removed.
     */
    public int unpublishBy(MinecraftServer server, UUID author) {
        int removed = table.unpublishBy(author);
        if (removed > 0) {
            changed(server);
        }
        return removed;
    }

    /** Removes {@code listingId}; marks dirty and returns it if it existed. */
    Optional<Listing> unpublish(MinecraftServer server, int listingId) {
        Optional<Listing> gone = table.unpublish(listingId);
        if (gone.isPresent()) {
            changed(server);
        }
        return gone;
    }

    /** Counts one play of {@code cartridgeId} and marks dirty if it counted; returns whether it counted. */
    public boolean countPlay(MinecraftServer server, String cartridgeId) {
        if (table.countPlay(cartridgeId)) {
            setDirty();
            return true;
        }
        return false;
    }

    /** Counts one download of {@code listingId}, marking dirty if it counted. */
    public void countDownload(int listingId) {
        if (table.countDownload(listingId)) {
            setDirty();
        }
    }

    /** Drains the buffered download counts and marks dirty if anything was pending. */
    public Map<Integer, Integer> drainDownloads() {
        Map<Integer, Integer> out = table.drainDownloads();
        if (!out.isEmpty()) {
            setDirty();
        }
        return out;
    }

    /** Deletes one of {@code owner}'s drafts by cartridge id, marking dirty if it existed. Returns whether it did. */
    public boolean removeDraft(MinecraftServer server, UUID owner, String cartridgeId) {
        boolean removed = table.removeDraft(owner, cartridgeId);
        if (removed) {
            changed(server);
        }
        return removed;
    }

    /** Hearts listing {@code listingId}; returns the resulting count, marking dirty only when it is non-negative. */
    int heart(int listingId) {
        int count = table.heart(listingId);
        if (count >= 0) {
            setDirty();
        }
        return count;
    }

    /** Stores {@code def} as a draft for {@code owner}, marking dirty unless the roster is FULL. */
    public ExchangeTable.DraftStatus addDraft(MinecraftServer server, UUID owner, GameDef def) {
        ExchangeTable.DraftStatus status = table.addDraft(
                owner,
                def,
                System.currentTimeMillis() / 1000L,
                NeroArcadeConfig.DRAFTS_PER_PLAYER.get());
        if (status != ExchangeTable.DraftStatus.FULL) {
            changed(server);
        }
        return status;
    }

    /** Removes and returns {@code owner}'s draft at {@code index}, marking dirty if one was taken. */
    Optional<Draft> takeDraft(MinecraftServer server, UUID owner, int index) {
        Optional<Draft> taken = table.takeDraft(owner, index);
        if (taken.isPresent()) {
            changed(server);
        }
        return taken;
    }

    /** Sweeps drafts older than {@link #DRAFT_RETENTION_SECONDS}; marks dirty if anything was removed. */
    public int purgeDrafts(MinecraftServer server, long nowEpoch) {
        int removed = table.purgeDrafts(nowEpoch, DRAFT_RETENTION_SECONDS);
        if (removed > 0) {
            changed(server);
        }
        return removed;
    }

    // ── erase primitives ────────────────────────────────────────────────────────────────────────────────────────────

    /** Strips {@code player}'s credit from the listings they authored; marks dirty if anything was stripped. */
    public void stripCredit(MinecraftServer server, UUID player) {
        if (table.stripCredit(player)) {
            changed(server);
        }
    }

    /** Deletes every listing by {@code player}; returns whether anything was removed (dirtied only on change). */
    public boolean eraseListings(UUID player) {
        boolean changed = table.eraseListings(player);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /** Deletes {@code player}'s draft roster; returns whether anything was removed (dirtied only on change). */
    public boolean eraseDrafts(UUID player) {
        boolean changed = table.eraseDrafts(player);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /** Read-only: does {@code player} appear as any listing author? */
    public boolean holdsAuthor(UUID player) {
        return table.holdsAuthor(player);
    }

    /** Read-only: does {@code player} own any draft? */
    public boolean holdsDrafts(UUID player) {
        return table.holdsDrafts(player);
    }

    /** Marks the store dirty and hands a backup to the current {@link BackupHook}. */
    private void changed(MinecraftServer server) {
        setDirty();
        backup(server);
    }

    public CompoundTag saveForm() {
        return table.save();
    }

    public void backup(MinecraftServer server) {
        BackupHook.current().backup(server, "exchange", this::saveForm, () -> SavedDataRecovery.backupNow(server.overworld(), TYPE, this, RECOVERY_NAME));
    }

}
