/*
 * Unit tests for runtime game rules: deterministic random draws, wall stops, pickup scoring, the
 * shrinking floor's minimum size, entity id allocation across snapshot encoding, and cell codes
 * with deflection. Most tests build a MatchState directly and call one rule on it. Two tests run a
 * whole resolved game through ArcadeRuntimeTest's game and play helpers.
 */
package za.co.weldedor.neroarcade.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest.game;
import static za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest.play;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;
import za.co.weldedor.neroarcade.module.pack.hazard.ShrinkingFloorHazard;
import za.co.weldedor.neroarcade.runtime.net.SnapshotCodec;

class RulesTest {

    @BeforeAll
    static void modules() {
        ArcadeModules.init();
    }

    @Test
    void rngIsDeterministicAndInclusive() {
        MatchState a = new MatchState(4, 4, 1, 1);
        // The seed is set through one view and read through new ones, so the random state lives in
        // the MatchState. A copy of that state therefore draws the same sequence.
        Rng.view(a).setState(99L);
        Rng ra = Rng.view(a);
        Rng rb = Rng.view(a.copy()); // a copied state draws the same numbers
        TreeSet<Integer> seen = new TreeSet<>();
        int hits = 0;
        for (int i = 0; i < 4000; i++) {
            // Both bounds are inclusive. Over 4000 draws every value from 2 to 5 must appear and
            // nothing else, as checked at the end.
            int v = ra.nextInt(2, 5);
            assertEquals(v, rb.nextInt(2, 5));
            seen.add(v);
        }
        for (int i = 0; i < 4000; i++) {
            // chance(n, d) is expected to hit with probability n/d. At 1 in 4 over 4000 draws that
            // is about 1000 hits, and the 850 to 1150 window allows for sampling noise. A
            // numerator of 0 never hits, and one equal to the denominator always hits.
            hits += ra.chance(1, 4) ? 1 : 0;
            assertFalse(ra.chance(0, 7));
            assertTrue(ra.chance(7, 7));
        }
        assertEquals(List.of(2, 3, 4, 5), List.copyOf(seen));
        assertTrue(hits > 850 && hits < 1150, "chance(1, 4) hit " + hits + " of 4000");
    }

    @Test
    void aWallStopsThePawn() throws Exception {
        // Seat 0 starts at (1, 1) on the walled 16x16 grid.
        ResolvedGame game = game("");
        // Steering left from column 1 for 300 steps stays at 1, and steering right for 400 steps
        // stops at 14. So the walls fill columns 0 and 15.
        assertEquals(1, cellX(play(game, 1, 3L, List.of(new Replay.Change(0, 0, SeatInput.LEFT)), 300)));
        assertEquals(14, cellX(play(game, 1, 3L, List.of(new Replay.Change(0, 0, SeatInput.RIGHT)), 400)));
    }

    private static int cellX(ArcadeRuntime rt) {
        // Field 2 is read as the fixed-point x position. Shifting right by FP_SHIFT drops the
        // fraction and leaves the cell column.
        return rt.state().get(rt.state().pawnId(0), 2) >> MatchState.FP_SHIFT;
    }

    @Test
    void aPickupUnderThePawnScoresItsValueAndIsUsedUp() throws Exception {
        ResolvedGame game = game("\"pickup\": [{\"id\": \"neroarcade:pickup/score_orb\", \"props\": {\"value\": 7}}]");
        ArcadeRuntime rt = new ArcadeRuntime(game, ArcadeRuntime.newState(game, 1), null);
        rt.start(5L);
        MatchState s = rt.state();
        int pawn = s.pawnId(0);
        // The orb is placed at the pawn's own fixed-point position (fields 2 and 3), so it lies
        // under the pawn without any movement.
        int orb = s.spawn(EntityKind.PICKUP, s.get(pawn, 2), s.get(pawn, 3), -1, 0);
        // Empty inputs advance the match until it reaches PLAYING. The one step after that must
        // collect the orb, add its configured value of 7 and remove it.
        while (s.phase() != MatchPhase.PLAYING) {
            rt.step(new SeatInput[0]);
        }
        rt.step(new SeatInput[0]);
        assertEquals(7, s.score(0));
        assertFalse(s.exists(orb));
    }

    @Test
    void theShrinkingFloorStopsAtItsMinimumSizeOnAnOddArena() {
        // 7x7 with the default min_size 4: one ring falls away, leaving 5x5; a second would leave 3x3.
        MatchState s = new MatchState(7, 7, 1, 1);
        PropertyValues props = PropertyValues.defaults(ShrinkingFloorHazard.INSTANCE);
        for (int t = 100; t <= 400; t += 100) {
            ShrinkingFloorHazard.INSTANCE.tick(new ModuleContext(s, props, Rng.view(s), null, t, 0));
        }
        // Cells with code 0 count as floor. 25 of 49 means only one outer ring fell away even
        // though the hazard ticked four times.
        int floor = 0;
        for (int i = 0; i < 49; i++) {
            floor += s.cellAt(i) == 0 ? 1 : 0;
        }
        assertEquals(25, floor);
    }

    @Test
    void aReplicaHandsOutTheSameNextEntityIdAfterTheHighestWasRemoved() {
        MatchState s = new MatchState(4, 4, 4, 1);
        MatchState base = s.copy();
        s.spawn(EntityKind.HAZARD, 0, 0, -1, 0);
        // Removing the newer hazard leaves the allocator's next id above every live id. Both
        // decoded replicas must still hand out that same next id.
        s.remove(s.spawn(EntityKind.HAZARD, 0, 0, -1, 0));
        MatchState fromKeyframe = SnapshotCodec.decode(SnapshotCodec.writeKeyframe(s), null).orElseThrow();
        MatchState fromDelta = SnapshotCodec.decode(SnapshotCodec.writeDelta(base, s), base).orElseThrow();
        int next = s.spawn(EntityKind.HAZARD, 0, 0, -1, 0);
        assertEquals(List.of(next, next), List.of(fromKeyframe.spawn(EntityKind.HAZARD, 0, 0, -1, 0),
                fromDelta.spawn(EntityKind.HAZARD, 0, 0, -1, 0)));
    }

    @Test
    void cellCodesAndDeflection() {
        for (int seat = 0; seat < 4; seat++) {
            byte goal = Cell.goal(seat);
            assertEquals(seat, Cell.goalSeat(goal));
            assertFalse(Cell.blocks(goal));
            // Goal codes must not collide with any of the fixed codes.
            assertFalse(List.of(0, 1, 2, 3, 4, 5, 10).contains((int) goal));
        }
        for (byte code : new byte[] {0, 1, 2, 3, 4, 5, 10}) {
            assertEquals(-1, Cell.goalSeat(code));
            // Of these fixed codes only 1, 4 and 10 block, and none of them maps to a seat's goal.
            assertEquals(code == 1 || code == 4 || code == 10, Cell.blocks(code));
        }
        MatchState s = new MatchState(4, 4, 2, 1);
        int ball = s.spawn(EntityKind.HAZARD, 256, 256, -1, 0);
        // Fields 4 and 5 start at (64, -128). After reflect both are negated, giving (-64, 128).
        s.set(ball, 4, 64);
        s.set(ball, 5, -128);
        Deflect.reflect(s, ball);
        assertEquals(List.of(-64, 128), List.of(s.get(ball, 4), s.get(ball, 5)));
    }
}
