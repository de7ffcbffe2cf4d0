/*
 * Tests what reaches a player from beside the arcade on a TestHost started as Fabric, driven by
 * typed host actions. The first test covers the quest gate that hands out blank cartridges. The
 * second covers the NeroLink alert sent when a player's leaderboard record is beaten. The
 * PER_CLASS lifecycle means both tests share one host, so players and blocks from one test remain
 * for the other; each test uses its own player names and positions.
 */
package za.co.weldedor.neroarcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import za.co.weldedor.neroarcade.board.LeaderboardStore;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.progression.QuestHooks;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/** What reaches a player from beside the arcade, on the stand-in host under Fabric: the quest hook, NeroLink alerts. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlayerHooksTest {
    /** A stacker on a 20-second clock with a fixed seed: left alone it lands one piece; soft-dropped, ten. */
    private static final String STACKER = """
            "pawn": [{"id": "neroarcade:pawn/stacker"}],
            "rule": [{"id": "neroarcade:rule/survive_time", "props": {"seconds": 20}}]""";

    /**
     * One host for the whole class, made in start.
     */
    private TestHost host;

    @BeforeAll
    void start() throws Exception {
        host = new TestHost("fabric", "");
    }

    /**
     * Counts are summed over every inventory slot, so blanks split across stacks still add up to
     * the total given.
     */
    private int blanks(ServerPlayer player) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(ModItems.BLANK_CARTRIDGE.get())) n += s.getCount();
        }
        return n;
    }

    /**
     * The ticks give the hook time to act. The closed gate afterward shows the blanks are given
     * once and not again on later ticks.
     */
    @Test
    void theHookGateGivesTheBlankCartridgesOnceAndCloses() {
        host.run("player Bob");
        ServerPlayer bob = host.player();
        host.run("tick");
        host.run("gate Bob " + QuestHooks.BLANK_CARTRIDGES);
        host.run("tick 40");
        assertEquals(QuestHooks.BLANKS, blanks(bob));
        assertFalse(ProgressionGates.isOpen(bob, QuestHooks.BLANK_CARTRIDGES));

        // Opened while Bob is away, it waits for him (the stand-in gives him a fresh inventory when he is back).
        host.run("logout Bob");
        host.run("gate Bob " + QuestHooks.BLANK_CARTRIDGES);
        host.run("tick 20");
        host.run("player Bob");
        host.run("tick 20");
        // host.player() is read again because logging back in gives a new player object with a
        // fresh inventory; the blanks must be there.
        assertEquals(QuestHooks.BLANKS, blanks(host.player()));
        assertFalse(ProgressionGates.isOpen(host.player(), QuestHooks.BLANK_CARTRIDGES));
    }

    /**
     * Dev plays alone for 500 ticks, which per STACKER lands one piece, then leaves. Carol holds
     * soft drop for 200 ticks, lands more and takes first place, pushing Dev to second.
     */
    @Test
    void aPlayerWhoseRecordIsBeatenGetsTheAlert() throws Exception {
        // The seed is written in after the revision so both runs draw the same pieces.
        ItemStack cartridge = CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(STACKER)
                .replace("\"revision\": 1", "\"revision\": 1, \"seed\": 1"), 16384));
        host.run("player Dev");
        host.run("place arcade_cabinet 20 64 0 south");
        host.run("tp 20.5 64 1.5");
        host.insert("20 64 0", cartridge);
        host.run("use 20 64 0");
        host.run("tick 500");
        UUID dev = host.player().getUUID();
        host.run("esc");
        host.run("tick 2");

        host.run("player Carol");
        host.run("tp 20.5 64 1.5");
        host.run("use 20 64 0");
        host.run("key down down");
        host.run("tick 200");
        host.run("key down up");

        String id = CartridgeItem.storedOf(cartridge).tryDecode().orElseThrow().id();
        var top = LeaderboardStore.get(host.server()).board(id).orElseThrow().top();
        assertEquals(List.of(host.player().getUUID(), dev), top.stream().map(e -> e.uuid()).toList());
        // Dev's score must be positive, so Dev held a real record before being beaten.
        assertTrue(top.get(1).score() > 0);
        List<LinkAlert> alerts = LinkAlerts.get(host.server()).alerts(dev);
        // host::said is only read on failure, showing the host's printed output.
        assertEquals(1, alerts.size(), host::said);
        assertTrue(alerts.get(0).text().contains("Test Cart"), alerts.get(0)::text);
    }
}
