/*
 * Holds the helpers other tests import, cartridge, game and play, and tests the runtime end to
 * end. play builds a state for the seat count and starts it with a seed. It applies each replay
 * change at its step, keeps every seat's last input held between changes, and steps until a result
 * appears or maxSteps pass. The tests cover a versus duel against the runtime's opponent, replay
 * determinism through the codec, and config limits read from a temporary TOML file.
 */
package za.co.weldedor.neroarcade.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;
import za.co.weldedor.nerolandcore.config.ConfigManager;

public class ArcadeRuntimeTest {

    /** Versus on the default grid: first to 30 points from 10-point orbs. */
    static final String DUEL = """
            "rule": [{"id": "neroarcade:rule/score_target", "props": {"target": 30}}],
            "pickup": [{"id": "neroarcade:pickup/score_orb"}],
            "multiplayer": [{"id": "neroarcade:multiplayer/versus"}]""";

    @BeforeAll
    static void modules() {
        ArcadeModules.init();
    }

    /** A cartridge document with the given slots (the inside of the {@code slots} object). */
    public static String cartridge(String slots) {
        // The fixed id abcdefghijklmnop and the title "Test Cart" are the strings
        // CartridgeValidatorTest edits to build its broken cases.
        return """
                {"schema": 1, "id": "abcdefghijklmnop", "title": "Test Cart", "lineage": [],
                 "slots": {%s}, "created_at": 0, "revision": 1}""".formatted(slots);
    }

    static ResolvedGame game(String slots) throws ValidationError {
        return CartridgeValidator.validate(CartridgeValidator.decodeJson(cartridge(slots), 16384));
    }

    /** Plays a started match with the replay's input changes until it ends or {@code maxSteps} pass. */
    static ArcadeRuntime play(ResolvedGame game, int seats, long seed, List<Replay.Change> changes, int maxSteps) {
        ArcadeRuntime rt = new ArcadeRuntime(game, ArcadeRuntime.newState(game, seats), null);
        rt.start(seed);
        // Only four seats fit here, so a change for seat 4 or above throws. Each seat's input
        // stays held until a later change replaces it.
        SeatInput[] held = {SeatInput.NONE, SeatInput.NONE, SeatInput.NONE, SeatInput.NONE};
        int next = 0;
        for (int step = 0; step < maxSteps && rt.result().isEmpty(); step++) {
            // Changes must be sorted by step. A change whose step has already passed is never
            // applied and blocks every change after it. Several changes on the same step are all
            // applied before that step.
            for (; next < changes.size() && changes.get(next).step() == step; next++) {
                held[changes.get(next).seat()] = new SeatInput(changes.get(next).input());
            }
            rt.step(held);
        }
        return rt;
    }

    @Test
    void cartridgeJsonPlaysToAResultAgainstTheRuntimeOpponent() throws ValidationError {
        // Started solo, the versus game seats the computer at seat 1; seat 0 stands still.
        ArcadeRuntime rt = play(game(DUEL), 1, 42L, List.of(), 20_000);
        // One seat was asked for, so seat 1 is the runtime's opponent.
        assertEquals(1, rt.opponentSeat());
        MatchResult r = rt.result().orElseThrow();
        assertEquals(MatchResult.Outcome.WIN, r.outcome());
        // Bit 1 set alone: seat 1 won and seat 0 did not.
        assertEquals(0b10, r.winnersMask());
        assertEquals(0, r.scores()[0]);
        assertTrue(r.scores()[1] >= 30);
        // The result's hash is the hash of the state the match ended on.
        assertEquals(rt.state().stateHash(), r.finalHash());
    }

    @Test
    void aRecordedReplayPlaysBackToTheSameEnd() throws ValidationError {
        ResolvedGame game = game(DUEL);
        // Seat 0 turns down at step 60 and right at step 70, and its raw input is set to 0 at step
        // 80.
        List<Replay.Change> inputs = List.of(new Replay.Change(60, 0, SeatInput.DOWN),
                new Replay.Change(70, 0, SeatInput.RIGHT), new Replay.Change(80, 0, 0));
        MatchResult r = play(game, 1, 7L, inputs, 20_000).result().orElseThrow();
        Replay replay = new Replay(game.def(), 7L, 1, inputs, r.ticks(), r.finalHash(), r.outcome());

        JsonElement json = Replay.CODEC.encodeStart(JsonOps.INSTANCE, replay).getOrThrow();
        Replay back = Replay.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        assertEquals(replay, back);
        // Played again from the decoded copy, the match must end at the same tick, with the same
        // hash and outcome.
        MatchResult again = play(CartridgeValidator.validate(back.gameDef()), back.seats(), back.seed(),
                back.inputs(), 20_000).result().orElseThrow();
        assertEquals(List.of(replay.ticks(), replay.finalHash(), replay.outcome()),
                List.of(again.ticks(), again.finalHash(), again.outcome()));
        // Another seed is another match.
        assertNotEquals(r.finalHash(), play(game, 1, 8L, inputs, 20_000).result().orElseThrow().finalHash());
    }

    @Test
    void aChangedConfigValueChangesWhatTheRuntimeAllows(@TempDir Path dir) throws Exception {
        // The first init works in the temporary directory and leaves a default neroarcade.toml
        // there, which is read next.
        ConfigManager.setConfigDir(dir);
        NeroArcadeConfig.init();
        Path file = dir.resolve("neroarcade.toml");
        String defaults = Files.readString(file);
        try {
            // The replacements only work while the default lines read exactly like this. Otherwise
            // the file is unchanged and the asserts below fail.
            Files.writeString(file, defaults.replace("runtime.maxMatchSeconds = 600", "runtime.maxMatchSeconds = 30")
                    .replace("runtime.maxEntities = 256", "runtime.maxEntities = 40"));
            NeroArcadeConfig.init();
            // An unreachable target and nothing to collect: only the time limit ends it.
            ResolvedGame game = game("\"rule\": [{\"id\": \"neroarcade:rule/score_target\", \"props\": {\"target\": 9999}}]");
            ArcadeRuntime rt = play(game, 1, 1L, List.of(), 5_000);
            assertEquals(40, rt.state().entityCapacity());
            MatchResult r = rt.result().orElseThrow();
            assertEquals(MatchResult.Outcome.DRAW, r.outcome());
            // 30 seconds at 20 ticks per second is 600 ticks, and running out of time ends the
            // match in a draw.
            assertEquals(30 * 20, r.ticks());
        } finally {
            // Deleting the edited file and initialising again keeps the 30-second and 40-entity
            // limits out of later tests.
            Files.delete(file);
            NeroArcadeConfig.init();
        }
    }
}
