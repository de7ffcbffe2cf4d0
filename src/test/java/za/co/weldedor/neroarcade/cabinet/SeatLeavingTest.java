/*
 * Checks that a cabinet's held seat is released, and the player's entry removed from
 * SeatRegistry.SERVER, when the seated player walks out of range or logs out. start places one
 * cabinet holding a cartridge on a host the class shares. sit teleports the current player beside
 * it, uses it and confirms the cabinet holds their seat.
 */
package za.co.weldedor.neroarcade.cabinet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import za.co.weldedor.neroarcade.TestHost;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;

/** A seated player leaves a cabinet without pressing ESC, on the stand-in host under Fabric. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SeatLeavingTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private TestHost host;

    @BeforeAll
    void start() throws Exception {
        host = new TestHost("fabric", "");
        host.run("place arcade_cabinet 0 64 0 south");
        host.insert("0 64 0", CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384)));
    }

    private ArcadeCabinetBlockEntity cabinet() {
        return (ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(AT);
    }

    /** The current player steps up to the cabinet and sits down; returns their id. */
    private UUID sit() {
        host.run("tp 0.5 64 1.5");
        host.run("use 0 64 0");
        // Five ticks for the seat to be taken before it is checked.
        host.run("tick 5");
        UUID me = host.player().getUUID();
        // Compares by player UUID, mapping no held seat to null so a failed sit fails here and
        // shows what the host said.
        assertEquals(me, cabinet().heldSeat() == null ? null : cabinet().heldSeat().playerUuid, host::said);
        return me;
    }

    @Test
    void walkingOutOfRangeOrLoggingOutFreesTheCabinet() {
        UUID dev = sit();
        // Drains what the host has said so far, so the later check sees only messages from walking
        // away.
        host.said();
        // Seven blocks south of the seat spot, with ten ticks for the range drop to happen.
        host.run("tp 0.5 64 8.5");
        host.run("tick 10");
        assertNull(cabinet().heldSeat());
        assertFalse(SeatRegistry.SERVER.seatOf(dev).isPresent());
        // The drop notice reaches player Dev's action bar in the translated wording of the RANGE
        // reason.
        assertTrue(host.said().contains("[action bar Dev] "
                + Component.translatable(DropReason.RANGE.langKey()).getString()));

        // Makes Bob the current player; he sits at the same cabinet once Dev's seat has been
        // freed.
        host.run("player Bob");
        UUID bob = sit();
        // Logging out frees the seat with no tick in between.
        host.run("logout Bob");
        assertNull(cabinet().heldSeat(), host::said);
        assertFalse(SeatRegistry.SERVER.seatOf(bob).isPresent());
    }
}
