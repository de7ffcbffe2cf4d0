/*
 * Shared start-up tests for a mod loader. Each subclass only names the loader. With a per-class
 * lifecycle, the non-static @BeforeAll builds one TestHost for that loader, and both tests use it.
 * The first test checks the platform name, the cabinet block's registration, tick hooks, a server
 * command and a client command. The second seats a player at a cabinet, checks that match data
 * reached the client, and checks that logging out frees the seat.
 */
package za.co.weldedor.neroarcade.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import za.co.weldedor.neroarcade.TestHost;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.server.ServerHooks;

/** One loader starts the mod through its own entry point on the stand-in host; each subclass runs in a JVM of its own. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class LoaderStart {
    /**
     * Set once in start() and shared by both tests of the instance.
     */
    TestHost host;

    abstract String loader();

    @BeforeAll
    void start() throws Exception {
        host = new TestHost(loader(), "");
    }

    @Test
    void theModStartsWithItsBlocksCommandsAndTickHooks() {
        // The platform name is lower-cased, so its case may differ from loader().
        assertEquals(loader(), Services.PLATFORM.getPlatformName().toLowerCase());
        assertNotNull(BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("neroarcade", "arcade_cabinet")));
        AtomicInteger ticks = new AtomicInteger();
        // Registered after the host has started, so it counts only the three ticks asked for
        // below.
        ServerHooks.onTick(server -> ticks.incrementAndGet());
        host.run("tick 3");
        assertEquals(3, ticks.get());
        host.run("/neroarcade privacy export");
        // "[reply]" must show up in what the host has output after the privacy export command.
        assertTrue(host.said().contains("[reply]"));
        host.run("client /nsarcdebug");
        // The client command's output must show up under "[client chat]".
        assertTrue(host.said().contains("[client chat]"));
    }

    @Test
    void aSeatedPlayerGetsTheMatchAndLeavingFreesTheSeat() throws Exception {
        // A minimal cartridge with empty slots is enough to seat a player.
        ItemStack cartridge = CartridgeItem.create(CartridgeValidator.decodeJson("""
                {"schema": 1, "id": "abcdefghijklmnop", "title": "Loader Cart", "lineage": [],
                 "slots": {}, "created_at": 0, "revision": 1}""", 16384));
        host.run("place arcade_cabinet 4 64 0 south");
        host.insert("4 64 0", cartridge);
        host.run("use 4 64 0");
        host.run("tick 5");
        assertTrue(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());
        // The match's phase reached the client as bytes through this loader's network.
        assertNotNull(ClientMatches.seated());
        // The UUID is kept from before the logout for the check that follows.
        var me = host.player().getUUID();
        host.run("logout Dev");
        assertFalse(SeatRegistry.SERVER.seatOf(me).isPresent());
    }
}
