/*
 * Checks leaderboard keeping end to end on one TestHost that the whole class shares, with the
 * tests run in a fixed order. Before any tick, start writes a LeaderboardTable straight into the
 * overworld's data file for LeaderboardStore. The first test can then see the store load that
 * table and purge rows and personal bests older than the configured retention ages. The second
 * test plays a scored match at a cabinet wired to a link bus with a marquee. It then reads the
 * store for the new top row and best, and reads ClientBoards for the page the client received.
 */
package za.co.weldedor.neroarcade.board;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import za.co.weldedor.neroarcade.TestHost;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.client.board.ClientBoards;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.network.BoardPagePayload;
import za.co.weldedor.neroarcade.runtime.MatchResult;

/**
 * Leaderboards on the stand-in host under Fabric: a world saved with boards by an earlier run, and a match played
 * at a cabinet on a link bus with a marquee.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LeaderboardsTest {
    /**
     * Board id for every row seeded in start and built by played; the first test looks the board
     * up by it.
     */
    private static final String SAVED = "savedboardabcdef";
    /**
     * Seeded an hour past the row retention age, so its top row should go while its personal best
     * stays.
     */
    private static final UUID ROW_TOO_OLD = UUID.randomUUID();
    /**
     * Seeded an hour inside the row retention age, so both its row and its best should survive.
     */
    private static final UUID FRESH = UUID.randomUUID();
    /**
     * Seeded an hour past the personal-best retention age; the first test expects neither its row
     * nor its best to remain.
     */
    private static final UUID BOTH_TOO_OLD = UUID.randomUUID();

    private TestHost host;

    /**
     * Non-static because the class uses a per-class lifecycle; it runs once, so both ordered tests
     * share this host and its world.
     */
    @BeforeAll
    void start() throws Exception {
        host = new TestHost("fabric", "");
        // Before the first tick, the world gets boards an earlier run saved: an hour either side of each age.
        long now = System.currentTimeMillis() / 1000L;
        // Retention days in seconds, to match now, which is also in whole seconds; for example 30
        // days gives 2,592,000.
        long rowAge = NeroArcadeConfig.LEADERBOARD_RETENTION_DAYS.get() * 86_400L;
        long bestAge = NeroArcadeConfig.PERSONAL_BEST_RETENTION_DAYS.get() * 86_400L;
        LeaderboardTable table = new LeaderboardTable();
        // Each timestamp sits a full hour outside or inside an age, so whole-second rounding of
        // now cannot move a row across its cut-off; the trailing arguments are identical in all
        // three calls.
        table.record(played(ROW_TOO_OLD, 30), now - rowAge - 3600, 10, null);
        table.record(played(FRESH, 20), now - rowAge + 3600, 10, null);
        table.record(played(BOTH_TOO_OLD, 10), now - bestAge - 3600, 10, null);
        // Wrapped under a data key, the layout of a saved-data file, so the store reads the table
        // back as its own.
        CompoundTag saved = new CompoundTag();
        saved.put("data", table.save());
        // getDataFile resolves where LeaderboardStore.TYPE is kept; a fresh world may lack the
        // parent directory, hence createDirectories before writing.
        Path file = host.server().overworld().getDataStorage().getDataFile(LeaderboardStore.TYPE);
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(saved, file);
    }

    /**
     * A one-seat result on board SAVED with a given player and score; only those two values differ
     * between the seeded rows.
     */
    private static BusMatchResult played(UUID player, int score) {
        return new BusMatchResult(SAVED, SAVED, List.of(new BusMatchResult.SeatResult(player, 0, score, 1, false)),
                1200, 1L, MatchResult.Outcome.WIN, BusMatchResult.EndedBy.RULE, 0L);
    }

    @Test
    @Order(1)
    void rowsAndBestsPastTheirAgesArePurgedOnTheFirstTick() {
        // The first tick is when the seeded file is loaded and the purge checked below must have
        // happened.
        host.run("tick");

        LeaderboardTable.Board board = LeaderboardStore.get(host.server()).board(SAVED).orElseThrow();
        // Only FRESH keeps a top row: ROW_TOO_OLD is past the row age and BOTH_TOO_OLD past both
        // ages.
        assertEquals(List.of(FRESH), board.top().stream().map(LeaderboardTable.Entry::uuid).toList());
        // Bests outlive rows: ROW_TOO_OLD still has its best, and only BOTH_TOO_OLD has lost it.
        assertEquals(Set.of(ROW_TOO_OLD, FRESH), board.personalBest().keySet());
    }

    @Test
    @Order(2)
    void aScoredMatchRecordsARowAndABestAndTheMarqueeSendsItsPage() throws Exception {
        // A stacker scores a point for each piece that lands; its pieces fall on their own.
        String id = "stackboardabcdef";
        // Schema-1 cartridge JSON with a stacker pawn and a 10-second survive rule; its id doubles
        // as the board id read below.
        ItemStack cartridge = CartridgeItem.create(CartridgeValidator.decodeJson("""
                {"schema": 1, "id": "%s", "title": "Board Cart", "lineage": [], "created_at": 0, "revision": 1,
                 "slots": {"pawn": [{"id": "neroarcade:pawn/stacker", "props": {"fall": 5}}],
                           "rule": [{"id": "neroarcade:rule/survive_time", "props": {"seconds": 10}}]}}""".formatted(id),
                16384));
        // Marquee at x 0, bus at x 1 and cabinet at x 2, all in one row at y 64, z 3, so the
        // cabinet reaches the marquee through the bus.
        host.run("place link_bus 1 64 3");
        host.run("place marquee_screen 0 64 3 south");
        host.run("place arcade_cabinet 2 64 3 south");
        // Stands the player one block south of the south-facing cabinet, where using it seats
        // them.
        host.run("tp 2.5 64 4.5");
        host.insert("2 64 3", cartridge);
        host.run("use 2 64 3");
        // 300 ticks is 15 seconds at 20 ticks a second, enough for the countdown, the 10-second
        // rule and the results.
        host.run("tick 300"); // countdown, 10 seconds of play, then results
        UUID me = host.player().getUUID();
        var cabinet = (ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(new BlockPos(2, 64, 3));
        // Seat 0's score from the cabinet's last result; a score of 0 would fail the next check,
        // which then shows what the host said.
        int score = cabinet.matchHost().lastResult().orElseThrow().scores()[0];
        assertTrue(score > 0, host::said);

        LeaderboardTable.Board board = LeaderboardStore.get(host.server()).board(id).orElseThrow();
        // Exactly one top row: this player paired with that score.
        assertEquals(List.of(List.of(me, score)), board.top().stream().map(e -> List.of(e.uuid(), e.score())).toList());
        assertEquals(Map.of(me, score), board.personalBest());

        host.run("tick 300"); // the page goes out once the cabinet is back in its lobby
        // The page the client holds carries one row with this score, and the payload's last field
        // equals the score as well.
        assertEquals(new BoardPagePayload(id, List.of(new BoardPagePayload.Row(1, "", score)), score), ClientBoards.get(id));
    }
}
