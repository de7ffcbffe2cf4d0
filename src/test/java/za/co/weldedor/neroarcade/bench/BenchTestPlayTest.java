/*
 * Drives a Game Bench test play through its screen with typed actions on one Fabric TestHost
 * shared by the class. The bench is placed at AT and the player stood in front of it once, in
 * start. startTest opens the screen and presses Test Play. It then checks that the bench hosts a
 * match and that the player's seat in SeatRegistry is the bench's seat key.
 */
package za.co.weldedor.neroarcade.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import za.co.weldedor.neroarcade.TestHost;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/** A play test at the Game Bench, driven through its screen on the stand-in host under Fabric. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BenchTestPlayTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private TestHost host;

    @BeforeAll
    void start() throws Exception {
        host = new TestHost("fabric", "");
        host.run("place game_bench 0 64 0 south");
        host.run("tp 0.5 64 1.5");
    }

    /**
     * The bench is looked up again on each call, rather than kept, so it reflects the live level.
     */
    private GameBenchBlockEntity bench() {
        return (GameBenchBlockEntity) host.server().overworld().getBlockEntity(AT);
    }

    /** Opens the bench screen and presses Test Play; asserts the player holds the bench's test seat. */
    private void startTest() {
        host.run("use 0 64 0");
        host.run("tick");
        host.run("press Test Play");
        host.run("tick 5");
        assertNotNull(bench().matchHost(), host::said);
        assertEquals(bench().seatKey(host.server().overworld()),
                SeatRegistry.SERVER.seatOf(host.player().getUUID()).orElse(null));
    }

    /**
     * UP is pressed for three ticks and released, yet the held seat still shows it latched.
     */
    @Test
    void aTestStartsTakesKeysAndStopsByTheButtonOrByClosingTheMenu() {
        startTest();
        host.run("key up down");
        host.run("tick 3");
        host.run("key up up");
        assertTrue(bench().heldSeat().latched().has(SeatInput.UP), host::said);

        // Stopping by the button drops both the match and the player's seat.
        host.run("press Stop Test");
        host.run("tick 2");
        assertNull(bench().matchHost());
        assertFalse(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());

        // This closes the screen left open after Stop Test; startTest then reopens it, and closing
        // it this time stops the test.
        host.run("close");
        startTest();
        host.run("close");
        assertNull(bench().matchHost());
        assertFalse(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());
    }
}
