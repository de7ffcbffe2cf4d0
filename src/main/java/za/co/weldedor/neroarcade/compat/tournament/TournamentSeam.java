package za.co.weldedor.neroarcade.compat.tournament;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.game.GameDef;

/**
 * Optional tournament bridge.
 */
public interface TournamentSeam {

    /** Whether a bus in this phase may start a match. */
    static boolean canStart(BusPhase phase) {
        return phase == BusPhase.IDLE || phase == BusPhase.LOBBY;
    }

    void onResult(BusMatchResult result);

    Optional<StartRequestHandler> requests();

    /** Lets a tournament start a match. */
    interface StartRequestHandler {
        boolean startMatch(ServerLevel level, long matchId, GameDef game);
    }

    TournamentSeam NO_OP = new TournamentSeam() {
        @Override
        public void onResult(BusMatchResult result) {}

        @Override
        public Optional<StartRequestHandler> requests() {
            return Optional.empty();
        }
    };
}
