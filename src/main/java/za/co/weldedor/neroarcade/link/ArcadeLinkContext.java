package za.co.weldedor.neroarcade.link;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.board.LeaderboardTable;
import za.co.weldedor.neroarcade.exchange.Draft;
import za.co.weldedor.neroarcade.exchange.ExchangeTable;
import za.co.weldedor.neroarcade.exchange.Listing;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkEvent;

/**
 * The narrow port the link module uses to touch Arcade's state — and therefore the only thing
 * a test has to fake.
 */
interface ArcadeLinkContext {

    /** The live link settings, including the kill switches. */
    LinkSettings settings();

    long nowMillis();

    /** Local hour {@code 0–23}, for the digest send slot. */
    int localHour(long nowMillis);

    /** Local day number, for once-per-day digest dedup. */
    long localDay(long nowMillis);

    // ---- status ------------------------------------------------------------------------

    List<Listing> listingsBy(UUID owner);

    List<Draft> drafts(UUID owner);

    /** {@code owner}'s draft of {@code cartridgeId}, when there is one. */
    Optional<Draft> draft(UUID owner, String cartridgeId);

    /** A listing by id. */
    Optional<Listing> listing(int listingId);

    Optional<Listing> listingByCartridgeId(String cartridgeId);

    // ---- drafts ------------------------------------------------------------------------

    ExchangeTable.DraftStatus addDraft(UUID owner, GameDef def);

    /** Discard a draft — returns {@code true} when one was removed. */
    boolean removeDraft(UUID owner, String cartridgeId);

    /**
     * Drain {@code listingId → downloads since the last digest}. One method, not a read plus
     * a clear, so the digest never counts a download twice or drops one.
     */
    Map<Integer, Integer> drainDownloads();

    // ---- board --------------------------------------------------------------------------

    /** The board for a cartridge id. */
    Optional<LeaderboardTable.Board> board(String cartridgeId);

    /** The boards {@code player} appears on. */
    List<LeaderboardTable.Board> boardsWithBest(UUID player);

    /** Whether {@code player} opted in to leaderboard credit. */
    boolean creditOptIn(UUID player);

    // ---- cabinet ------------------------------------------------------------------------

    /** The cabinet {@code player} is at, when there is one. */
    Optional<CabinetInfo> cabinetOf(UUID player);

    /**
     * The front-of-cabinet facts for a player's cabinet. The cartridge fields may be
     * {@code null}.
     */
    record CabinetInfo(String dimensionId, int cabinets, boolean host, int seat,
                       String phase, String multiplayer, int seats,
                       @Nullable String cartridgeId,
                       @Nullable String lineageRoot,
                       @Nullable String title) {}

    // ---- import safety checks ------------------------------------------------------------

    /**
     * Whether {@code title} clears the title filter for {@code player}. The future may not be
     * done yet when it is returned; the caller must not wait on it.
     */
    CompletableFuture<Boolean> titleAllowed(UUID player, String title);

    // ---- ids ----------------------------------------------------------------------------

    String mintId();

    // ---- output -------------------------------------------------------------------------

    void publish(LinkEvent event);

    /** Raise a persistent alert for {@code player}. */
    void raiseAlert(UUID player, LinkAlert alert);
}
