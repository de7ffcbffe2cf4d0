package za.co.weldedor.neroarcade.progression;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.cabinet.MatchListener;
import za.co.weldedor.neroarcade.compat.Seams;
import za.co.weldedor.neroarcade.compat.tournament.Tournaments;
import za.co.weldedor.neroarcade.exchange.Exchange;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.privacy.Tombstones;
import za.co.weldedor.neroarcade.registry.ModStats;
import za.co.weldedor.neroarcade.runtime.MatchResult;

/**
 * The Arcade side of one match ending: milestones, win stats, tournament publishing, play
 * counting, morale, and any registered {@link EndHook}s.
 */
public final class ArcadeMatchEnds {
    private static final List<EndHook> HOOKS = new CopyOnWriteArrayList<>();

    private ArcadeMatchEnds() {}

    /** An addon's reaction to a finished match. */
    @FunctionalInterface
    public interface EndHook {
        void onEnd(ServerLevel level, MatchListener.MatchEnd end);
    }

    public static void addHook(EndHook hook) {
        if (hook != null && !HOOKS.contains(hook)) {
            HOOKS.add(hook);
        }
    }

    /** Removes {@code hook}; false when it was never added. */
    public static boolean removeHook(EndHook hook) {
        return HOOKS.remove(hook);
    }

    /** A {@link MatchListener} that runs {@link #handle} for {@code level}. */
    public static MatchListener listener(ServerLevel level) {
        return end -> handle(level.getServer(), level, end);
    }

    static void handle(MinecraftServer server, ServerLevel level, MatchListener.MatchEnd end) {
        BusMatchResult result = end.result();

        if (!end.hotSeat()) {
            if (end.outcome().won()) {
                ArcadeMilestones.matchWon(result.cartridgeId(), end.outcome().wins());
                for (UUID winner : winners(result)) {
                    awardWin(server, winner);
                }
            }
            if (end.outcome().recordSet()) {
                ArcadeMilestones.recordSet(result.cartridgeId(), end.outcome().records());
                // Only a single named holder is credited — a tie names nobody.
                recordHolder(result, end.outcome().enteredTopMask())
                        .ifPresent(holder -> ArcadeMilestones.firstRecord(server, holder));
            }
            versusWinner(end).ifPresent(winner -> ArcadeMilestones.firstVersusWin(server, winner));
            Tournaments.publish(result);
        }
        if (end.firstPlay()) {
            Exchange.countPlay(server, result.cartridgeId());
        }
        // A failing morale seam must not stop the rest of the match end.
        try {
            Seams.morale().onMatchPlayed(level, end.hostPos());
        } catch (RuntimeException | LinkageError e) {
            Seams.failed("morale", e);
        }

        // A failing hook is logged and the others still run.
        for (EndHook hook : HOOKS) {
            try {
                hook.onEnd(level, end);
            } catch (RuntimeException | LinkageError e) {
                NeroArcadeCommon.LOGGER.warn(
                        "[NeroArcade] match-end hook failed ({})", e.getClass().getName());
            }
        }
    }

    /**
     * The single versus winner, if any: a non-hot-seat WIN with at least two seats, in a game whose
     * multiplayer module has a runtime opponent, where exactly one seat holds rank 1 and that seat
     * was not dropped.
     */
    public static Optional<UUID> versusWinner(MatchListener.MatchEnd end) {
        BusMatchResult result = end.result();
        if (end.hotSeat()
                || result.outcome() != MatchResult.Outcome.WIN
                || result.seats().size() < 2
                || !end.game().flags(ModuleType.MULTIPLAYER).contains(ModuleFlag.RUNTIME_OPPONENT)) {
            return Optional.empty();
        }
        UUID victor = null;
        for (BusMatchResult.SeatResult seat : result.seats()) {
            if (seat.rank() != 1) {
                continue;
            }
            if (victor == null && !seat.dropped()) {
                victor = seat.uuid();
            } else {
                // A second rank-1 seat, or a dropped one, leaves no single winner.
                return Optional.empty();
            }
        }
        return Optional.ofNullable(victor);
    }

    /**
     * Who set the record: the highest-scoring seat that was not dropped and whose bit is set in
     * {@code enteredTopMask}; empty when different players tie for that score.
     */
    public static Optional<UUID> recordHolder(BusMatchResult result, int enteredTopMask) {
        UUID holder = null;
        int best = Integer.MIN_VALUE;
        boolean tied = false;
        for (BusMatchResult.SeatResult seat : result.seats()) {
            if (seat.dropped()) {
                continue;
            }
            int s = seat.seat();
            if (s < 0 || s > 30 || (enteredTopMask & (1 << s)) == 0) {
                continue;
            }
            if (seat.score() > best) {
                best = seat.score();
                holder = seat.uuid();
                tied = false;
            } else if (seat.score() == best && !seat.uuid().equals(holder)) {
                tied = true;
            }
        }
        return tied ? Optional.empty() : Optional.ofNullable(holder);
    }

    /** The players who earn the win stat: every rank-1 seat of a WIN that was not dropped, once each. */
    public static List<UUID> winners(BusMatchResult result) {
        List<UUID> earned = new ArrayList<>();
        if (result.outcome() != MatchResult.Outcome.WIN) {
            return earned;
        }
        for (BusMatchResult.SeatResult seat : result.seats()) {
            if (seat.rank() == 1 && !seat.dropped() && !earned.contains(seat.uuid())) {
                earned.add(seat.uuid());
            }
        }
        return earned;
    }

    /** Awards the win stat to an online winner; the erased-author tombstone gets nothing. */
    private static void awardWin(MinecraftServer server, UUID winner) {
        if (server == null || winner == null || Tombstones.isTombstone(winner)) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(winner);
        if (player != null) {
            player.awardStat(ModStats.MATCHES_WON.get());
        }
    }

}
