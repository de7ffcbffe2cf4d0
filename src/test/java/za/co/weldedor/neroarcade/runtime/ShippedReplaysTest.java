/*
 * Replays every shipped recording and checks that it ends as recorded. ArcadeModules.init runs
 * first. Each replay's game definition is then validated and played with its seats, seed and
 * inputs, and its tick count, final hash and outcome must equal the stored ones.
 */
package za.co.weldedor.neroarcade.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;

/** The shipped recordings, as the attract loop plays them. */
class ShippedReplaysTest {

    @BeforeAll
    static void modules() {
        ArcadeModules.init();
    }

    @Test
    void everyShippedReplayPlaysBackToTheEndItRecorded() throws ValidationError {
        Map<String, Replay> all = ShippedReplays.all();
        // Comparing lists also checks order, so the map must iterate in SLUGS order.
        assertEquals(ShippedReplays.SLUGS, List.copyOf(all.keySet()));
        for (Replay r : all.values()) {
            MatchResult end = ArcadeRuntimeTest.play(CartridgeValidator.validate(r.gameDef()), r.seats(), r.seed(),
                    r.inputs(), 20_000).result().orElseThrow();
            assertEquals(List.of(r.ticks(), r.finalHash(), r.outcome()),
                    List.of(end.ticks(), end.finalHash(), end.outcome()), r.gameDef().title());
        }
    }
}
