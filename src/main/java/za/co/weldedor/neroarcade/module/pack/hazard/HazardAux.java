package za.co.weldedor.neroarcade.module.pack.hazard;

import za.co.weldedor.neroarcade.module.hook.ArenaModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Shared aux-packing and helpers for the hazard modules — keeps each module's per-entity scratch
 * fields (cell-hop accumulator, direction, counter, data byte) in one place and pure integer.
 * The low two aux bits hold the module's stack tag.
 */
final class HazardAux {

    /** Heading 0..3 values. */
    static final int UP = 0;
    static final int DOWN = 1;
    static final int LEFT = 2;
    static final int RIGHT = 3;

    static final int MARKER_DATA = 0xA1;

    private static final int ACC_SHIFT = 2;
    private static final int DIR_SHIFT = 10;
    private static final int COUNTER_SHIFT = 12;
    private static final int DATA_SHIFT = 20;
    private static final int BYTE = 0xFF;

    /** Random candidates tried per placement. */
    private static final int PLACEMENT_TRIES = 16;

    private HazardAux() {
    }

    // --- per-hazard movement accumulator --------------------------------------------

    /** The cell-hop accumulator (0..255). */
    static int acc(int aux) {
        return (aux >>> ACC_SHIFT) & BYTE;
    }

    static int withAcc(int aux, int value) {
        return (aux & ~(BYTE << ACC_SHIFT)) | ((value & BYTE) << ACC_SHIFT);
    }

    /** The heading, one of {@link #UP}..{@link #RIGHT}. */
    static int dir(int aux) {
        return (aux >>> DIR_SHIFT) & 0b11;
    }

    static int withDir(int aux, int value) {
        return (aux & ~(0b11 << DIR_SHIFT)) | ((value & 0b11) << DIR_SHIFT);
    }

    // --- counter and data byte -------------------------------------------------------

    static int counter(int aux) {
        return (aux >>> COUNTER_SHIFT) & BYTE;
    }

    static int withCounter(int aux, int value) {
        return (aux & ~(BYTE << COUNTER_SHIFT)) | ((value & BYTE) << COUNTER_SHIFT);
    }

    static int data(int aux) {
        return (aux >>> DATA_SHIFT) & BYTE;
    }

    static int withData(int aux, int value) {
        return (aux & ~(BYTE << DATA_SHIFT)) | ((value & BYTE) << DATA_SHIFT);
    }

    // --- direction maths (+y is DOWN) ------------------------------------------------

    /** The x-offset of heading {@code dir}. */
    static int dx(int dir) {
        return dir == LEFT ? -1 : dir == RIGHT ? 1 : 0;
    }

    /** The y-offset of heading {@code dir}. */
    static int dy(int dir) {
        return dir == UP ? -1 : dir == DOWN ? 1 : 0;
    }

    /** The heading directly opposite {@code dir}. */
    static int opposite(int dir) {
        return dir ^ 1;
    }

    /** The centre subpixel of cell {@code c}. */
    static int centre(int c) {
        return (c << 8) + 128;
    }

    /**
     * Entities of {@code kind} carrying stack {@code tag}; markers count only when their data is
     * {@link #MARKER_DATA}.
     */
    static int countTagged(MatchState state, EntityKind kind, int tag) {
        int n = 0;
        for (int i = 0; i < state.entityCount(); i++) {
            int id = state.entityIdAt(i);
            if (state.get(id, 1) == kind.ordinal()) {
                int aux = state.aux(id);
                if ((aux & 3) == tag
                        && (kind != EntityKind.MARKER || data(aux) == MARKER_DATA)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Spawn a respawn marker lasting {@code ttl} ticks. */
    static void spawnMarker(MatchState state, int tag, int ttl) {
        int id = state.spawn(EntityKind.MARKER, 0, 0, -1, tag);
        if (id < 0) {
            return; // entity pool full
        }
        state.set(id, 8, 8);
        state.set(id, 9, ttl);
        state.setAux(id, withData(state.aux(id), MARKER_DATA));
    }

    /** Signed wrap-aware delta from {@code from} to {@code to} on an axis of {@code size}. */
    static int delta(int from, int to, int size, boolean wraps) {
        int d = to - from;
        if (wraps) {
            d = Math.floorMod(d, size);
            if (d > (size / 2)) {
                d -= size;
            }
        }
        return d;
    }

    /**
     * Pick a random cell of type 0 or 5 that is at least {@code minPawnDist} cells (Chebyshev,
     * wrap-aware) from every live pawn and not occupied by any non-marker entity. At match start
     * the arena's spawn cells stand in for the pawns (they are not placed yet). Only
     * {@link #PLACEMENT_TRIES} random candidates are tried.
     *
     * @return the chosen cell, or {@code null} if no candidate qualified
     */
    static int[] randomFreeCell(ModuleContext ctx, int minPawnDist, boolean atStart) {
        MatchState state = ctx.state();
        int w = state.width();
        int h = state.height();
        int seats = state.seatCount();
        int[] px = new int[seats];
        int[] py = new int[seats];
        int pawns = 0;
        if (atStart) {
            if (ctx.game() != null) {
                ArenaModule arena = ctx.game().arena();
                ModuleContext arenaCtx = ctx.withProps(ctx.game().arenaProps(), 0);
                for (int s = 0; s < seats; s++) {
                    int[] cell = arena.spawnCell(arenaCtx, s);
                    px[pawns] = cell[0];
                    py[pawns] = cell[1];
                    pawns++;
                }
            }
        } else {
            for (int s = 0; s < seats; s++) {
                int id = state.pawnId(s);
                if (state.seatAlive(s) && id >= 0 && state.exists(id)) {
                    px[pawns] = state.get(id, 2) >> 8;
                    py[pawns] = state.get(id, 3) >> 8;
                    pawns++;
                }
            }
        }

        for (int attempt = 0; attempt < PLACEMENT_TRIES; attempt++) {
            int x = ctx.rng().nextInt(0, w - 1);
            int y = ctx.rng().nextInt(0, h - 1);
            byte cell = state.cell(x, y);
            if (cell != 0 && cell != 5) {
                continue; // only cell types 0 and 5 take a hazard
            }
            boolean ok = true;
            for (int p = 0; p < pawns && ok; p++) {
                int ddx = Math.abs(delta(px[p], x, w, state.wrapsX()));
                int ddy = Math.abs(delta(py[p], y, h, state.wrapsY()));
                ok = Math.max(ddx, ddy) >= minPawnDist;
            }
            for (int i = 0; i < state.entityCount() && ok; i++) {
                int id = state.entityIdAt(i);
                if (state.get(id, 1) != EntityKind.MARKER.ordinal()
                        && state.occupies(id, x, y)) {
                    ok = false;
                }
            }
            if (ok) {
                return new int[] {x, y};
            }
        }
        return null;
    }

}
