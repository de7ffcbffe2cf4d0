/*
 * Connects the arcade link to the running server. Each store-backed call fetches its per-server
 * store (exchange, leaderboards, credit opt-in, alerts) from the server bound by attach, and falls
 * back to an empty, false or refusing result while none is bound. Clock methods use the system
 * clock and the JVM default time zone and ignore the server. Cabinet lookups follow a player's
 * seat to a loaded cabinet block entity, and for bus nodes on to the host cabinet, to build a
 * CabinetInfo snapshot. The static matchEnd turns a finished match into an event record without
 * using the singleton.
 */
package za.co.weldedor.neroarcade.link;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.board.LeaderboardStore;
import za.co.weldedor.neroarcade.board.LeaderboardTable;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.BusRole;
import za.co.weldedor.neroarcade.cabinet.MatchHost;
import za.co.weldedor.neroarcade.cabinet.MatchListener;
import za.co.weldedor.neroarcade.cabinet.Seat;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.exchange.Draft;
import za.co.weldedor.neroarcade.exchange.ExchangeRules;
import za.co.weldedor.neroarcade.exchange.ExchangeStore;
import za.co.weldedor.neroarcade.exchange.ExchangeTable;
import za.co.weldedor.neroarcade.exchange.Listing;
import za.co.weldedor.neroarcade.game.CartridgeIds;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.privacy.CreditOptIn;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.LinkEvent;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/**
 * The production {@link ArcadeLinkContext}: reads the live stores and settings of the running server.
 *
 * <p>The server is attached on server ticks and match ends and cleared on server stop; a null server reads
 * as "nothing available" (empty results), never a crash.
 */
final class LiveArcadeLinkContext implements ArcadeLinkContext {

    /**
     * The single shared instance; the private constructor means every caller sees the one server
     * reference set through attach.
     */
    static final LiveArcadeLinkContext INSTANCE = new LiveArcadeLinkContext();

    /** The running server, or {@code null} between server lifetimes. */
    @Nullable
    private volatile MinecraftServer server;

    private LiveArcadeLinkContext() {
    }

    /** Bind (or clear) the running server. */
    void attach(@Nullable MinecraftServer value) {
        // The field is volatile, so other threads see this write. Readers copy the field into a
        // local once, so a concurrent clear cannot turn it null halfway through a method.
        this.server = value;
    }

    // ---- clock -----------------------------------------------------------------------------------------

    @Override public LinkSettings settings() { return LinkSettings.live(); }
    @Override public long nowMillis() { return System.currentTimeMillis(); }

    @Override
    public int localHour(long epochMillis) {
        return local(epochMillis).getHour();
    }

    @Override
    public long localDay(long epochMillis) {
        // The result is days since 1970-01-01 in the default zone. For example, epoch millis 0
        // gives day 0 under UTC but day -1 in a zone five hours behind UTC, where the local date
        // is still 1969-12-31.
        return local(epochMillis).toLocalDate().toEpochDay();
    }

    private static ZonedDateTime local(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault());
    }

    // ---- exchange stores -------------------------------------------------------------------------------

    @Nullable
    private ExchangeStore exchange() {
        // One read of the volatile field, so the null check and the store lookup use the same
        // server.
        MinecraftServer s = server;
        return s == null ? null : ExchangeStore.get(s);
    }

    @Override
    public List<Listing> listingsBy(UUID author) {
        ExchangeStore store = exchange();
        return store == null ? List.of() : store.listingsBy(author);
    }

    @Override
    public List<Draft> drafts(UUID owner) {
        ExchangeStore store = exchange();
        return store == null ? List.of() : store.drafts(owner);
    }

    @Override
    public Optional<Draft> draft(UUID owner, String cartridgeId) {
        ExchangeStore store = exchange();
        return store == null ? Optional.empty() : store.draft(owner, cartridgeId);
    }

    @Override
    public Optional<Listing> listing(int listingId) {
        ExchangeStore store = exchange();
        return store == null ? Optional.empty() : store.listing(listingId);
    }

    @Override
    public Optional<Listing> listingByCartridgeId(String cartridgeId) {
        ExchangeStore store = exchange();
        return store == null ? Optional.empty() : store.listingByCartridgeId(cartridgeId);
    }

    @Override
    public ExchangeTable.DraftStatus addDraft(UUID owner, GameDef def) {
        MinecraftServer s = server;
        // No server ⇒ nowhere to persist ⇒ refuse.
        return s == null ? ExchangeTable.DraftStatus.FULL : ExchangeStore.get(s).addDraft(s, owner, def);
    }

    @Override
    public boolean removeDraft(UUID owner, String cartridgeId) {
        MinecraftServer s = server;
        // Short-circuits to false without touching any store while no server is bound.
        return s != null && ExchangeStore.get(s).removeDraft(s, owner, cartridgeId);
    }

    @Override
    public Map<Integer, Integer> drainDownloads() {
        ExchangeStore store = exchange();
        // With no server this returns an immutable empty map rather than a drained one.
        return store == null ? Map.of() : store.drainDownloads();
    }

    // ---- leaderboards + credit -------------------------------------------------------------------------

    @Override
    public Optional<LeaderboardTable.Board> board(String cartridgeId) {
        MinecraftServer s = server;
        return s == null ? Optional.empty() : LeaderboardStore.get(s).board(cartridgeId);
    }

    @Override
    public List<LeaderboardTable.Board> boardsWithBest(UUID player) {
        MinecraftServer s = server;
        return s == null ? List.of() : LeaderboardStore.get(s).boardsWithBest(player);
    }

    @Override
    public boolean creditOptIn(UUID player) {
        MinecraftServer s = server;
        return s != null && CreditOptIn.isOn(s, player);
    }

    // ---- cabinets --------------------------------------------------------------------------------------

    @Override
    public Optional<CabinetInfo> cabinetOf(UUID player) {
        MinecraftServer s = server;
        if (s == null) return Optional.empty();
        // The seat key holds a dimension id string and a packed long position, which BlockPos.of
        // unpacks below.
        Optional<SeatRegistry.SeatKey> key = SeatRegistry.SERVER.seatOf(player);
        if (key.isEmpty()) return Optional.empty();

        ServerLevel level = levelOf(s, key.get().dimension());
        BlockPos at = BlockPos.of(key.get().pos());
        // An unloaded seat exposes nothing.
        if (level == null || !level.isLoaded(at)) return Optional.empty();
        // Anything other than a cabinet block entity at the seat position, including no block
        // entity, yields empty.
        if (!(level.getBlockEntity(at) instanceof ArcadeCabinetBlockEntity be)) return Optional.empty();

        // A node's authoritative cabinet — and the whole match — is its host's.
        ArcadeCabinetBlockEntity host = be.role() == BusRole.NODE ? be.hostCabinet() : be;
        // Only SOLO and HOST cabinets count as capable; a NODE does not, even when its host is
        // found.
        boolean capable = be.role() == BusRole.SOLO || be.role() == BusRole.HOST;
        // A node whose hostCabinet is null, or a host that is not in the HOST role, reports a
        // one-cabinet bus.
        int busCabinets = (host != null && host.role() == BusRole.HOST) ? host.busCabinets() : 1;
        Seat seat = be.heldSeat();
        // The seat's own number is used when the held seat belongs to this player; otherwise
        // busSeatIndex is used, clamped so that -1 becomes 0.
        int seatIndex = seat != null && seat.playerUuid.equals(player) ? seat.seat : Math.max(0, be.busSeatIndex());
        MatchHost match = be.matchHost();
        ResolvedGame game = host == null ? null : host.game();
        String phase = match == null ? "IDLE" : match.phase().name();
        // Precedence is the live match's seat count, then the count derived from the host's game
        // and bus size, then 1 when there is neither.
        int busSeatsMax = match != null ? match.seatCount()
                : game != null ? MatchHost.busSeatsFor(game, busCabinets) : 1;
        // For example, the path "mp/duel" shows as "duel"; the chip is empty when the host has no
        // game.
        String protocol = game == null ? "" : chipName(game.multiplayer().id().getPath());
        GameDef def = game == null ? null : game.def();

        // The id, lineage root and title are all null together when there is no resolved game.
        return Optional.of(new CabinetInfo(
                level.dimension().identifier().toString(),
                busCabinets, capable, seatIndex,
                phase, protocol, busSeatsMax,
                def == null ? null : def.id(), def == null ? null : def.lineageRoot(),
                def == null ? null : def.title()));
    }

    /**
     * Snapshot a {@link MatchListener.MatchEnd} into the module-neutral {@link ArcadeEvents.MatchEndInfo}.
     * The bus size is read from the host cabinet while it is loaded; a null, unloaded or non-host cabinet
     * reads as a one-cabinet bus.
     */
    static ArcadeEvents.MatchEndInfo matchEnd(ServerLevel level, MatchListener.MatchEnd end) {
        // Stays 1 unless the host position is loaded and still holds a cabinet in the HOST role.
        int busCabinets = 1;
        BlockPos hostPos = end.hostPos();
        if (hostPos != null && level.isLoaded(hostPos)
                && level.getBlockEntity(hostPos) instanceof ArcadeCabinetBlockEntity host
                && host.role() == BusRole.HOST) {
            busCabinets = host.busCabinets();
        }
        // Cartridge id, lineage root, seats and outcome name come from the match result; the title
        // comes from the game definition.
        return new ArcadeEvents.MatchEndInfo(
                end.result().cartridgeId(), end.result().lineageRoot(), end.game().def().title(),
                level.dimension().identifier().toString(), busCabinets, end.result().seats(),
                end.result().outcome().name(), end.outcome(), end.hotSeat());
    }

    /** A live server-level lookup by the fully-qualified dimension id, or {@code null}. */
    @Nullable
    private static ServerLevel levelOf(MinecraftServer s, String dimension) {
        // A linear scan comparing id strings. A dimension id that matches no current level gives
        // null, which cabinetOf treats as an unloaded seat.
        for (ServerLevel level : s.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) return level;
        }
        return null;
    }

    /** The display chip for a multiplayer protocol path: its last {@code /}-separated segment. */
    private static String chipName(String path) {
        int slash = path.lastIndexOf('/');
        // A path with no slash is returned unchanged; a trailing slash yields an empty chip.
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    // ---- ports -----------------------------------------------------------------------------------------

    @Override
    public CompletableFuture<Boolean> titleAllowed(UUID player, String title) {
        MinecraftServer s = server;
        ServerPlayer online = s == null ? null : s.getPlayerList().getPlayer(player);
        // An unknown or offline player, or no server at all, gets an already-completed false.
        if (online == null) return CompletableFuture.completedFuture(false);
        CompletableFuture<FilteredText> filtered = online.getTextFilter().processStreamMessage(title);
        // Decide inline when the filter has already finished.
        if (filtered.isDone() && !filtered.isCompletedExceptionally()) {
            // join cannot block or throw here because the future is done and did not fail. The
            // title is allowed only when ExchangeRules.filter returns an empty result.
            return CompletableFuture.completedFuture(ExchangeRules.filter(filtered.join()).isEmpty());
        }
        // Otherwise the check runs later on the server, used as the executor. A failed filter
        // future makes the returned future fail too, rather than resolving to false.
        return filtered.thenApplyAsync(f -> ExchangeRules.filter(f).isEmpty(), s);
    }

    @Override
    public String mintId() {
        // A fresh RandomSource is created for each minted id.
        return CartridgeIds.mint(RandomSource.create());
    }

    @Override
    public void publish(LinkEvent event) {
        // The event bus comes from the registry rather than the server, so events are published
        // even while no server is bound.
        NeroLinkRegistry.eventBus().publish(event);
    }

    @Override
    public void raiseAlert(UUID player, LinkAlert alert) {
        MinecraftServer s = server;
        // With no server bound, the alert is dropped without error.
        if (s != null) LinkAlerts.get(s).raise(s, player, alert);
    }
}
