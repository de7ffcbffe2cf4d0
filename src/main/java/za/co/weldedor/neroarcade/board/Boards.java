package za.co.weldedor.neroarcade.board;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.bench.CreditResolver;
import za.co.weldedor.neroarcade.cabinet.BoardWriter;
import za.co.weldedor.neroarcade.data.NeroArcadeData;
import za.co.weldedor.neroarcade.network.BoardPagePayload;
import za.co.weldedor.neroarcade.privacy.CreditOptIn;
import za.co.weldedor.neroarcade.server.ServerHooks;

/**
 * Wires the subsystem and hands out the {@link BoardWriter} that records completed runs into the
 * store. {@link #init()} runs once and publishes the erasers and the opt-in-gated name resolver.
 *
 * <p>Retention is driven from the server tick: every {@link #PURGE_INTERVAL_TICKS} ticks the
 * {@link LeaderboardStore} purges expired rows.
 */
public final class Boards {

        /**
         * Once an hour at 20 tps.
         */
        public static final int PURGE_INTERVAL_TICKS = 72_000;

        /**
         * The eraser for the leaderboard store, registered by {@link #init()}.
         */
        public static final NeroArcadeData.StoreEraser LEADERBOARD_ERASER = new NeroArcadeData.StoreEraser() {
                @Override
                public String name() {
                        return "leaderboards";
                }

                @Override
                public void erase(MinecraftServer server, UUID player) {
                        LeaderboardStore store = LeaderboardStore.ACCESS.resolve(server);
                        // When the store does not resolve, there is nothing to erase and the call
                        // does nothing.
                        if (store != null) {
                                store.erase(player);
                        }
                }

                @Override
                public void backupNow(MinecraftServer server) {
                        LeaderboardStore store = LeaderboardStore.ACCESS.resolve(server);
                        if (store != null) {
                                store.backup(server);
                        }
                }
        };

        /**
         * The eraser for the credit opt-in store, registered by {@link #init()}.
         */
        public static final NeroArcadeData.StoreEraser CREDIT_ERASER = new NeroArcadeData.StoreEraser() {
                @Override
                public String name() {
                        return "credit";
                }

                @Override
                public void erase(MinecraftServer server, UUID player) {
                        CreditOptIn store = CreditOptIn.ACCESS.resolve(server);
                        if (store != null) {
                                store.erase(player);
                        }
                }

                @Override
                public void backupNow(MinecraftServer server) {
                        CreditOptIn store = CreditOptIn.ACCESS.resolve(server);
                        if (store != null) {
                                store.backup(server);
                        }
                }
        };

        private static MinecraftServer sweptFor;
        private static long ticksSinceSweep;
        private static boolean initialised;

        private Boards() {
        }

        /**
         * Publishes the erasers and the opt-in-gated name resolver, and arms the retention clock.
         */
        public static synchronized void init() {
                // Repeat calls return here, so the stores, hooks and resolver are registered only
                // once.
                if (initialised) {
                        return;
                }
                initialised = true;

                NeroArcadeData.addStore(LEADERBOARD_ERASER);
                NeroArcadeData.addStore(CREDIT_ERASER);
                // Revoking credit strips the names on the spot.
                CreditOptIn.onOptOut((server, player) -> LeaderboardStore.get(server).stripNames(server, player));

                CreditResolver.install((server, author, profileName) -> CreditOptIn.isOn(server, author)
                                ? CreditResolver.trim(profileName) : Optional.empty());

                ServerHooks.onTick(Boards::onServerTick);
                ServerHooks.onStopping(server -> {
                        // Clearing the server reference on stop means a later server in the same
                        // process counts as new and sweeps on its first tick.
                        sweptFor = null;
                        ticksSinceSweep = 0;
                });
        }

        /**
         * The stores the subsystem registered: the leaderboards and the credit opt-ins.
         */
        public static List<NeroArcadeData.StoreEraser> erasers() {
                // These are the same two instances that init() registers.
                return List.of(LEADERBOARD_ERASER, CREDIT_ERASER);
        }

        /**
         * The hand-off that records a completed run into the server's leaderboard store.
         */
        public static BoardWriter writer(MinecraftServer server) {
                // Names are resolved when each run is recorded, so they follow the opt-in state at
                // that moment.
                return result -> LeaderboardStore.get(server).record(server, result, names(server));
        }

        /**
         * The credit resolver, fail-closed: no name without an opt-in, and no name when there is no
         * usable trim.
         */
        static Function<UUID, String> names(MinecraftServer server) {
                return names(uuid -> CreditOptIn.isOn(server, uuid), uuid -> {
                        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                        // A player who is not online has no profile name to offer.
                        return player == null ? null : player.getGameProfile().name();
                });
        }

        /**
         * Resolves a trimmed name only for opted-in players; everyone else gets {@code null}.
         */
        static Function<UUID, String> names(Predicate<UUID> optedIn, Function<UUID, String> profileName) {
                // Opted-out players get null without their profile name ever being read. An
                // opted-in player whose name trims to nothing also gets null.
                return uuid -> optedIn.test(uuid) ? CreditResolver.trim(profileName.apply(uuid)).orElse(null) : null;
        }

        static void onServerTick(MinecraftServer server) {
                // A new server sweeps on its first tick.
                if (sweptFor != server) {
                        sweptFor = server;
                        // Priming the counter with a full interval makes the pre-increment below
                        // reach 72,001, so the first tick on a new server purges at once. After
                        // that the counter restarts at 0 and the next purge comes 72,000 ticks
                        // later.
                        ticksSinceSweep = PURGE_INTERVAL_TICKS;
                }
                // The increment happens before the comparison, so a counter reset to 0 reaches the
                // threshold on exactly the 72,000th following tick.
                if (++ticksSinceSweep < PURGE_INTERVAL_TICKS) {
                        return;
                }
                ticksSinceSweep = 0;
                // Expiry is checked in whole epoch seconds, not milliseconds.
                int removed = LeaderboardStore.get(server).purgeExpired(server, System.currentTimeMillis() / 1000L);
                if (removed > 0) {
                        NeroArcadeCommon.LOGGER.debug("[NeroArcade] leaderboard retention removed {} row(s)", removed);
                }
        }

        /**
         * Resolves a requested page in one shot so the UI has no per-row fetches. Ties share a rank, and
         * a missing name arrives as blank.
         */
        public static BoardPagePayload page(String cartridgeId, Optional<LeaderboardTable.Board> board,
                        UUID viewer, int rows) {
                List<BoardPagePayload.Row> out = new java.util.ArrayList<>();
                int myBest = -1;
                if (board.isPresent()) {
                        List<LeaderboardTable.Entry> top = board.get().top();
                        int rank = 0;
                        int lastScore = Integer.MIN_VALUE;
                        // Output is capped at the smaller of the requested rows and MAX_ROWS, so a
                        // request of zero or fewer rows yields an empty page.
                        for (int i = 0; i < top.size() && out.size() < Math.min(rows, BoardPagePayload.MAX_ROWS); i++) {
                                LeaderboardTable.Entry e = top.get(i);
                                // Competition ranking: scores 90, 90, 80 get ranks 1, 1, 3,
                                // because a new score takes its position index plus one.
                                if (e.score() != lastScore) {
                                        rank = i + 1;
                                        lastScore = e.score();
                                }
                                out.add(new BoardPagePayload.Row(rank, e.name() == null ? "" : e.name(), e.score()));
                        }
                        if (viewer != null) {
                                // -1 means no personal best, and it is also sent when the board is
                                // absent or the viewer is null.
                                myBest = board.get().personalBest().getOrDefault(viewer, -1);
                        }
                }
                return new BoardPagePayload(cartridgeId, out, myBest);
        }

}
