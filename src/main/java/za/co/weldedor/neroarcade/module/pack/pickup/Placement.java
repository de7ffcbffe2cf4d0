package za.co.weldedor.neroarcade.module.pack.pickup;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.hook.ArenaModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Shared placement plumbing for the pickup pack. A pickup is placed on an empty or spawn cell that
 * keeps its distance from every pawn (or, at match start, from the arena's spawn cells) and is not
 * occupied by another non-marker entity.
 *
 * <p>Also spawns the {@link EntityKind#MARKER} entities that stand in for a collected pickup while
 * its respawn timer runs. Markers are tagged with {@link #MARKER_DATA} in the payload byte of their
 * aux value.
 */
final class Placement {

    /** Payload byte written into the aux of a respawn marker. */
    static final int MARKER_DATA = 0xB2;

    /** Keep pickup cells this far from any pawn head. */
    static final int PAWN_CLEARANCE = 3;

    /** Aux bits 20-27 hold the payload byte. */
    private static final int DATA_SHIFT = 20;

    private static final int BYTE = 0xFF;

    /** Cell-picking attempts before a placement bails rather than loops. */
    private static final int PLACEMENT_TRIES = 16;

    private Placement() {
    }

    /** Payload byte of a pickup or marker. */
    static int data(int aux) {
        // The unsigned shift and mask keep only bits 20-27. For example, aux 0x0B200003 gives
        // 0xB2.
        return (aux >>> DATA_SHIFT) & BYTE;
    }

    static int countPickups(MatchState state, int tag) {
        return count(state, EntityKind.PICKUP, tag);
    }

    static int countMarkers(MatchState state, int tag) {
        return count(state, EntityKind.MARKER, tag);
    }

    private static int count(MatchState state, EntityKind kind, int tag) {
        int n = 0;
        for (int i = 0, c = state.entityCount(); i < c; i++) {
            int id = state.entityIdAt(i);
            // Slot 1 is compared against the kind's ordinal.
            if (state.get(id, 1) != kind.ordinal()) {
                continue;
            }
            int aux = state.aux(id);
            // The low two aux bits carry the stack tag. Markers must also carry MARKER_DATA in
            // their payload byte to be counted; pickups are matched on the tag alone.
            if ((aux & 0b11) == tag && (kind != EntityKind.MARKER || data(aux) == MARKER_DATA)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Spawn a respawn marker for {@code tag} with its timer set to {@code delay} and its payload byte
     * set to {@link #MARKER_DATA}.
     */
    static void spawnMarker(MatchState state, int tag, int delay) {
        int id = state.spawn(EntityKind.MARKER, 0, 0, -1, tag);
        if (id < 0) {
            // A failed spawn (negative id) is dropped silently, and the caller gets no signal.
            return;
        }
        state.set(id, 8, 8);
        state.set(id, 9, delay);
        // Clears bits 20-27, then writes the payload: MARKER_DATA << 20 is 0x0B200000. All other
        // bits are kept, including the tag in the low two.
        state.setAux(id, (state.aux(id) & 0xF00FFFFF) | (MARKER_DATA << DATA_SHIFT));
    }

    /**
     * Spawn this module's pickup at the centre of {@code cell}.
     *
     * @return the new entity id, or a negative value when the spawn failed.
     */
    static int spawnPickup(ModuleContext ctx, int[] cell) {
        // Positions are fixed point with 8 fraction bits, and adding 1 << 7 (half a cell) centres
        // the pickup. For example, cell 3 becomes 3 * 256 + 128 = 896, and randomFreeCell reverses
        // this with >> 8. The stack index is the tag.
        return ctx.state().spawn(EntityKind.PICKUP,
                (cell[0] << 8) + (1 << 7), (cell[1] << 8) + (1 << 7), -1, ctx.stackIndex());
    }

    /**
     * Place {@code count} pickups, each clear of every spawn cell by {@code minPawnDist}, stopping at
     * the first failure.
     */
    static void placeAtStart(ModuleContext ctx, int count, int minPawnDist) {
        // A null cell or a failed spawn ends the loop, so fewer than count may be placed. Nothing
        // here retries.
        for (int i = 0; i < count; i++) {
            int[] cell = randomFreeCell(ctx, minPawnDist, true);
            if (cell == null || spawnPickup(ctx, cell) < 0) {
                return;
            }
        }
    }

    /**
     * Keep enough of this module's objects on the board. A pending marker counts alongside the live
     * pickups, so at most {@code count} of them exist together.
     */
    static void topUp(ModuleContext ctx, int count) {
        MatchState state = ctx.state();
        int tag = ctx.stackIndex();
        // live rises with each spawn, so at most count - live objects are added per call. A
        // failure ends this call, and the next call tries again.
        for (int live = countPickups(state, tag) + countMarkers(state, tag); live < count; live++) {
            int[] cell = randomFreeCell(ctx, PAWN_CLEARANCE, false);
            if (cell == null || spawnPickup(ctx, cell) < 0) {
                return;
            }
        }
    }

    /** Whether the rule module carries the given flag. */
    static boolean ruleHas(ModuleContext ctx, ModuleFlag flag) {
        // With no game, every flag reads as absent.
        if (ctx.game() == null) {
            return false;
        }
        return ctx.game().flags(ModuleType.RULE).contains(flag);
    }

    /**
     * Signed offset from {@code from} to {@code to}, taking the shorter way round when the axis
     * wraps.
     */
    private static int delta(int from, int to, int size, boolean wraps) {
        int d = to - from;
        if (wraps) {
            // floorMod maps d into 0..size-1, and anything past half is taken the other way round.
            // With size 10, 9 to 1 gives 2 and 1 to 9 gives -2. Exactly half (5) stays positive.
            d = Math.floorMod(d, size);
            if (d > size / 2) {
                d -= size;
            }
        }
        return d;
    }

    /**
     * Find an empty or spawn cell at least {@code minPawnDist} (Chebyshev) cells from every pawn,
     * where "every pawn" is the arena's spawn cell of every seat when {@code includeSpawnCells}, or
     * the head of every alive seat otherwise. A candidate is rejected when any non-marker entity
     * already occupies it.
     *
     * @return a {@code {x,y}} cell, or {@code null} if none found within the retry budget.
     */
    static int[] randomFreeCell(ModuleContext ctx, int minPawnDist, boolean includeSpawnCells) {
        MatchState state = ctx.state();
        int w = state.width();
        int h = state.height();
        int seats = state.seatCount();

        int[] px = new int[seats];
        int[] py = new int[seats];
        int pawns = 0;
        if (includeSpawnCells) {
            // Without a game no positions are collected, so only the cell-value and occupancy
            // checks apply.
            if (ctx.game() != null) {
                ArenaModule arena = ctx.game().arena();
                // Spawn cells are queried with the arena's own properties and index 0, not this
                // pickup's.
                ModuleContext arenaCtx = ctx.withProps(ctx.game().arenaProps(), 0);
                for (int s = 0; s < seats; s++) {
                    // Every seat's spawn cell is used, whether the seat is alive or not.
                    int[] sc = arena.spawnCell(arenaCtx, s);
                    px[pawns] = sc[0];
                    py[pawns] = sc[1];
                    pawns++;
                }
            }
        } else {
            for (int s = 0; s < seats; s++) {
                int pawnId = state.pawnId(s);
                // Dead seats, negative pawn ids and pawns that no longer exist are skipped.
                if (state.seatAlive(s) && pawnId >= 0 && state.exists(pawnId)) {
                    // Dropping the 8 fraction bits gives the head's cell.
                    px[pawns] = state.get(pawnId, 2) >> 8;
                    py[pawns] = state.get(pawnId, 3) >> 8;
                    pawns++;
                }
            }
        }

        // Sampling is bounded: after 16 misses this returns null, even if free cells remain.
        for (int attempt = 0; attempt < PLACEMENT_TRIES; attempt++) {
            int x = ctx.rng().nextInt(0, w - 1);
            int y = ctx.rng().nextInt(0, h - 1);
            byte cell = state.cell(x, y);
            // A cell with any other value costs an attempt.
            if (cell != 0 && cell != 5) {
                continue;
            }
            boolean ok = true;
            for (int p = 0; p < pawns && ok; p++) {
                // Chebyshev distance over the shorter wrapped offset on each axis, so a pawn just
                // across a wrapping edge still counts as near.
                int dist = Math.max(Math.abs(delta(px[p], x, w, state.wrapsX())),
                        Math.abs(delta(py[p], y, h, state.wrapsY())));
                ok = dist >= minPawnDist;
            }
            /* Any non-marker entity already occupying the cell disqualifies it. */
            for (int i = 0; i < state.entityCount() && ok; i++) {
                int id = state.entityIdAt(i);
                /* Markers do not block a cell. */
                if (state.get(id, 1) == EntityKind.MARKER.ordinal()) {
                    continue;
                }
                if (state.occupies(id, x, y)) {
                    ok = false;
                }
            }
            if (ok) {
                return new int[]{x, y};
            }
        }
        return null;
    }
}
