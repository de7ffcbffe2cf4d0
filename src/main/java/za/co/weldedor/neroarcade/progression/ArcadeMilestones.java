package za.co.weldedor.neroarcade.progression;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.privacy.Tombstones;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * The arcade's milestones on Weldedor Core's event bus.
 *
 * <p>Channels carry a running count together with the highest rung it has reached. Gates are
 * once-per-player facts opened through Core's progression gates.
 *
 * <p>Gate failures are caught and logged at debug level so that a milestone never interrupts the
 * match or action that earned it.
 */
public final class ArcadeMilestones {
    /** Per-cartridge win count. */
    public static final Identifier MATCH_WON = Identifier.fromNamespaceAndPath("neroarcade", "match_won");
    /** Exchange publication count. */
    public static final Identifier CARTRIDGE_PUBLISHED =
            Identifier.fromNamespaceAndPath("neroarcade", "cartridge_published");
    /** Per-cartridge record count. */
    public static final Identifier RECORD_SET =
            Identifier.fromNamespaceAndPath("neroarcade", "record_set");

    public static final Identifier FIRST_CARTRIDGE =
            Identifier.fromNamespaceAndPath("neroarcade", "first_cartridge");
    public static final Identifier FIRST_PUBLISHED =
            Identifier.fromNamespaceAndPath("neroarcade", "first_published");
    public static final Identifier FIRST_VERSUS_WIN =
            Identifier.fromNamespaceAndPath("neroarcade", "first_versus_win");
    public static final Identifier FIRST_RECORD =
            Identifier.fromNamespaceAndPath("neroarcade", "first_record");
    public static final Identifier INSERT_COIN_COMPLETE =
            Identifier.fromNamespaceAndPath("neroarcade", "insert_coin_complete");

    /** Scope for facts that do not belong to any one cartridge. */
    public static final String EXCHANGE_SCOPE = "exchange";

    /** Rungs per channel, ascending. */
    static final long[] WIN_RUNGS = {1, 10, 100};
    static final long[] PUBLISHED_RUNGS = {1, 10, 50};
    static final long[] RECORD_RUNGS = {1, 10};

    /** Where milestone pushes go. */
    public interface Sink {
        void fire(ThresholdEvents.ThresholdCrossing crossing);

        boolean openGate(MinecraftServer server, UUID player, Identifier gate);
    }

    /** The live sink: Core's own bus and progression gates. */
    public static final Sink CORE = new Sink() {
        @Override
        public void fire(ThresholdEvents.ThresholdCrossing crossing) {
            ThresholdEvents.fire("neroarcade", crossing);
        }

        @Override
        public boolean openGate(MinecraftServer server, UUID player, Identifier gate) {
            return server != null && ProgressionGates.open(server, player, gate);
        }
    };

    private static volatile Sink sink = CORE;

    private ArcadeMilestones() {}

    /** Redirects milestone pushes; {@code null} restores {@link #CORE}. */
    public static void setSink(Sink newSink) {
        sink = newSink == null ? CORE : newSink;
    }

    /** Every channel id the arcade publishes. */
    public static List<Identifier> channels() {
        return List.of(MATCH_WON, CARTRIDGE_PUBLISHED, RECORD_SET);
    }

    /** Every gate id the arcade declares. */
    public static List<Identifier> gates() {
        return List.of(FIRST_CARTRIDGE, FIRST_PUBLISHED, FIRST_VERSUS_WIN, FIRST_RECORD,
                INSERT_COIN_COMPLETE);
    }

    /** The highest rung in {@code rungs} that {@code count} has reached (rungs sorted ascending). */
    static long rungFor(long count, long[] rungs) {
        long rung = rungs[0];
        for (long candidate : rungs) {
            if (candidate <= count) {
                rung = candidate;
            }
        }
        return rung;
    }

    /** A match won: the cartridge's running win total. */
    public static boolean matchWon(String cartridgeId, long wins) {
        return fire(MATCH_WON, cartridgeId, wins, WIN_RUNGS);
    }

    /** A listing published: the Exchange's running publication total. */
    public static boolean cartridgePublished(long publishedListings) {
        return fire(CARTRIDGE_PUBLISHED, EXCHANGE_SCOPE, publishedListings, PUBLISHED_RUNGS);
    }

    /** A leaderboard record set on a cartridge: that cartridge's running record total. */
    public static boolean recordSet(String cartridgeId, long recordsSet) {
        return fire(RECORD_SET, cartridgeId, recordsSet, RECORD_RUNGS);
    }

    private static boolean fire(Identifier channel, String scope, long magnitude, long[] rungs) {
        if (scope == null || scope.isEmpty() || magnitude < 1) {
            // No scope, or a count below one, has nothing to announce.
            return false;
        }
        sink.fire(new ThresholdEvents.ThresholdCrossing(channel, scope, magnitude, rungFor(magnitude, rungs), true));
        return true;
    }

    /** The player saved their first cartridge. */
    public static boolean firstCartridge(MinecraftServer server, UUID player) {
        return open(server, player, FIRST_CARTRIDGE);
    }

    /** The player published their first listing. */
    public static boolean firstPublished(MinecraftServer server, UUID player) {
        return open(server, player, FIRST_PUBLISHED);
    }

    /** The player won their first versus match. */
    public static boolean firstVersusWin(MinecraftServer server, UUID player) {
        return open(server, player, FIRST_VERSUS_WIN);
    }

    /** The player set a leaderboard record. */
    public static boolean firstRecord(MinecraftServer server, UUID player) {
        return open(server, player, FIRST_RECORD);
    }

    /** Opens the insert-coin gate for the player. */
    public static boolean insertCoinComplete(MinecraftServer server, UUID player) {
        return open(server, player, INSERT_COIN_COMPLETE);
    }

    private static boolean open(MinecraftServer server, UUID player, Identifier gate) {
        if (player == null || Tombstones.isTombstone(player)) {
            return false;
        }
        try {
            return sink.openGate(server, player, gate);
        } catch (RuntimeException e) {
            // A milestone's failure must never bleed into whatever earned it.
            NeroArcadeCommon.LOGGER.debug(
                    "[NeroArcade] gate {} not opened ({})", gate, e.getClass().getSimpleName());
            return false;
        }
    }
}
