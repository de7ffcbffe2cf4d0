package za.co.weldedor.neroarcade.module.pack.hazard;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ArenaModule;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.Cell;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * A lethal hazard: beams that sweep back and forth across the arena, one line per step. The
 * {@code axis} property selects the beams: {@code rows} sweeps a beam spanning a row across the
 * rows, {@code columns} a beam spanning a column across the columns, {@code both} runs the two.
 *
 * <p>Each beam is one hazard entity per tile along it. A beam only travels over the lines that hold
 * an open (non-blocked, non-goal) tile ({@link #range}), reversing at either end. Its speed is one
 * line every {@code max(MIN_STEP, period / span)} ticks.
 *
 * <p>Each beam carries one passable gap of {@link #gapLength} tiles, redrawn at random every time
 * the beam starts a new pass ({@link #drawGap}). A beam too short for a gap has none.
 */
public final class LaserSweepHazard implements HazardModule {

    public static final LaserSweepHazard INSTANCE = new LaserSweepHazard();

    /** the fewest ticks a beam spends on one line */
    static final int MIN_STEP = 2;
    /** {@link #line} — a beam spanning a row, swept across the rows */
    static final int HORIZONTAL = 0;
    /** {@link #line} — a beam spanning a column, swept across the columns */
    static final int VERTICAL = 1;

    /** the smallest gap width, and the smallest gap start along the beam */
    static final int MIN_GAP = 2;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "hazard/laser_sweep");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("period", 80, 20, 200),
            PropertySpec.enumeration("axis", "rows", "rows", "columns", "both"));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.LETHAL);

    private LaserSweepHazard() {
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return FLAGS;
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        // the axis name is passed as a translatable constant key rather than the raw value
        return new Object[]{
                Component.translatable(PROPERTIES.get(1).constantLangKey(this, props.getEnum("axis"))),
                props.getInt("period")};
    }

    private static boolean horizontalOn(String axis) {
        return !"columns".equals(axis);
    }

    private static boolean verticalOn(String axis) {
        return !"rows".equals(axis);
    }

    // aux data layout: bit 0 is the beam's line, the bits above it the gap start
    private static final int DATA_LINE_MASK = 1;
    private static final int DATA_GAP_SHIFT = 1;

    /** The beam's line ({@link #HORIZONTAL} or {@link #VERTICAL}) from its packed aux. */
    static int line(int aux) {
        return HazardAux.data(aux) & DATA_LINE_MASK;
    }

    /** The gap's start along the beam; 0 when the beam has no gap. */
    static int gapStart(int aux) {
        return HazardAux.data(aux) >>> DATA_GAP_SHIFT;
    }

    /** The beam's start phase, stored at spawn in the aux accumulator. */
    static int startPhase(int aux) {
        return HazardAux.acc(aux);
    }

    /** The gap's width for a beam of this length: a quarter of it, floored at {@link #MIN_GAP}. */
    static int gapLength(int length) {
        return Math.max(MIN_GAP, length / 4);
    }

    /** The beam's length: the arena width for a horizontal beam, the height for a vertical one. */
    private static int beamLength(MatchState state, int line) {
        return line == HORIZONTAL ? state.width() : state.height();
    }

    @Override
    public void onMatchStart(ModuleContext ctx) {
        final MatchState state = ctx.state();
        final String axis = ctx.props().getEnum("axis");
        if (horizontalOn(axis)) spawnBeam(ctx, HORIZONTAL, state.width());
        if (verticalOn(axis)) spawnBeam(ctx, VERTICAL, state.height());
        place(ctx);
    }

    private static void spawnBeam(final ModuleContext ctx, final int line, final int length) {
        final MatchState state = ctx.state();
        final int k0 = startPhase(ctx, line);
        final int gStart = drawGap(ctx, length);
        for (int i = 0; i < length; i++) {
            int x = line == HORIZONTAL ? HazardAux.centre(i) : HazardAux.centre(0);
            int y = line == HORIZONTAL ? HazardAux.centre(0) : HazardAux.centre(i);
            final int id = state.spawn(EntityKind.HAZARD, x, y, -1, ctx.stackIndex());
            if (id < 0) {
                return; // spawn failed: the rest of this beam is skipped
            }
            state.set(id, 7, 1);
            state.set(id, 8, 5);

            int aux = HazardAux.withData(state.aux(id), line | (gStart << DATA_GAP_SHIFT));
            aux = HazardAux.withCounter(aux, i);      // the segment's position along the beam
            state.setAux(id, HazardAux.withAcc(aux, k0));
        }
    }

    /**
     * The beam's start phase: the qualifying line farthest from every seat's spawn cell, as an
     * offset from the start of {@link #range}. 0 when no line qualifies or there is no game.
     */
    static int startPhase(ModuleContext ctx, int line) {
        final MatchState state = ctx.state();
        final int[] range = range(state, line);
        if (range == null || ctx.game() == null) {
            return 0;
        }
        final int seats = state.seatCount();
        final int[] spawn = new int[seats];
        final ArenaModule arena = ctx.game().arena();
        final ModuleContext arenaCtx = ctx.withProps(ctx.game().arenaProps(), 0);
        for (int s = 0; s < seats; s++) {
            spawn[s] = arena.spawnCell(arenaCtx, s)[line == HORIZONTAL ? 1 : 0];
        }
        int best = range[0];
        int bestScore = -1;
        for (int l = range[0]; l <= range[1]; l++) {
            if (!qualifies(state, line, l)) {
                continue;
            }
            int score = Integer.MAX_VALUE;
            for (int s = 0; s < seats; s++) {
                score = Math.min(score, Math.abs(l - spawn[s]));
            }
            if (score > bestScore) { // first maximum wins
                bestScore = score;
                best = l;
            }
        }
        return best - range[0];
    }

    /** Draws a random gap start, or 0 when the beam is too short for a gap. */
    private static int drawGap(final ModuleContext ctx, final int length) {
        final int max = length - MIN_GAP - gapLength(length);
        return max < MIN_GAP ? 0 : ctx.rng().nextInt(MIN_GAP, max);
    }

    @Override
    public void tick(final ModuleContext ctx) {
        final MatchState state = ctx.state();
        final int tick = ctx.tick();
        if (tick > 0) {
            final int period = ctx.props().getInt("period");
            final String axis = ctx.props().getEnum("axis");
            // the tick one pace step back, to detect a pass boundary crossed since then
            final int previous = tick - Math.max(1, state.paceDivisor());
            for (int line = HORIZONTAL; line <= VERTICAL; line++) {
                final boolean on = line == HORIZONTAL ? horizontalOn(axis) : verticalOn(axis);
                if (!on) continue;
                final int k0 = beamPhase(ctx, line);
                if (k0 < 0) continue;
                final int now = pass(state, line, period, tick, k0);
                if (now < 0) continue; // no open line: inert
                // a new pass began: the gap moves
                if (now != pass(state, line, period, previous, k0)) redrawGap(ctx, line);
            }
        }
        place(ctx);
    }

    /** The start phase of this module's beam on the given line, or -1 when it has none. */
    private static int beamPhase(ModuleContext ctx, int line) {
        final MatchState state = ctx.state();
        final int tag = ctx.stackIndex();
        for (int index = 0; index < state.entityCount(); index++) {
            final int id = state.entityIdAt(index);
            if (state.get(id, 1) == EntityKind.HAZARD.ordinal()
                    && state.tag(id) == tag && line(state.aux(id)) == line) {
                return startPhase(state.aux(id));
            }
        }
        return -1;
    }

    /** Draws a new gap for one beam and writes it to every segment of it; the phase is kept. */
    private static void redrawGap(final ModuleContext ctx, final int line) {
        final MatchState state = ctx.state();
        final int gStart = drawGap(ctx, beamLength(state, line));
        final int tag = ctx.stackIndex();
        for (int index = 0; index < state.entityCount(); index++) {
            final int id = state.entityIdAt(index);
            final int aux = state.aux(id);
            if (state.get(id, 1) == EntityKind.HAZARD.ordinal()
                    && state.tag(id) == tag && line(aux) == line) {
                state.setAux(id, HazardAux.withData(aux, line | (gStart << DATA_GAP_SHIFT)));
            }
        }
    }

    /**
     * Moves every segment to its beam's current position and sets flag bit 8 on segments that are
     * on a blocked, goal or gap tile, clearing it elsewhere.
     */
    private static void place(final ModuleContext ctx) {
        final MatchState state = ctx.state();
        final int period = ctx.props().getInt("period");
        final String axis = ctx.props().getEnum("axis");
        final int rowK0 = horizontalOn(axis) ? beamPhase(ctx, HORIZONTAL) : -1;
        final int colK0 = verticalOn(axis) ? beamPhase(ctx, VERTICAL) : -1;
        final int rowPos = rowK0 >= 0 ? position(state, HORIZONTAL, period, ctx.tick(), rowK0) : -1;
        final int colPos = colK0 >= 0 ? position(state, VERTICAL, period, ctx.tick(), colK0) : -1;
        final int tag = ctx.stackIndex();
        for (int index = 0; index < state.entityCount(); index++) {
            final int id = state.entityIdAt(index);
            if (state.get(id, 1) != EntityKind.HAZARD.ordinal()
                    || state.tag(id) != tag) {
                continue;
            }
            final int aux = state.aux(id);
            final int line = line(aux);
            final int along = HazardAux.counter(aux); // the segment's position along the beam
            final int pos = line == HORIZONTAL ? rowPos : colPos;
            int flags = state.get(id, 8);
            if (pos < 0) {
                // no open line: the segment stays where it is, switched off
                state.set(id, 8, flags | 8);
                continue;
            }
            final int cx = line == HORIZONTAL ? along : pos;
            final int cy = line == HORIZONTAL ? pos : along;
            final int gStart = gapStart(aux);
            final boolean inGap = gStart > 0 && along >= gStart
                    && along < gStart + gapLength(beamLength(state, line));
            if (!open(state.cell(cx, cy)) || inGap) {
                flags |= 8;
            } else {
                flags &= ~8;
            }
            state.set(id, 8, flags);
            state.set(id, 2, HazardAux.centre(cx));
            state.set(id, 3, HazardAux.centre(cy));
        }
    }

    /** Open floor: neither blocking nor a goal tile. */
    private static boolean open(final byte cell) {
        return !Cell.blocks(cell) && Cell.goalSeat(cell) < 0;
    }

    /** Does this line hold an open tile anywhere along it? */
    private static boolean qualifies(final MatchState state, final int line, final int index) {
        final int length = beamLength(state, line);
        for (int i = 0; i < length; i++) {
            final byte cell = line == HORIZONTAL ? state.cell(i, index) : state.cell(index, i);
            if (open(cell)) return true;
        }
        return false;
    }

    /** The first and last lines holding an open tile, or {@code null} when there is none. */
    private static int[] range(final MatchState state, final int line) {
        final int lines = line == HORIZONTAL ? state.height() : state.width();
        int lo = -1;
        int hi = -1;
        for (int i = 0; i < lines; i++) {
            if (qualifies(state, line, i)) {
                if (lo < 0) lo = i;
                hi = i;
            }
        }
        return lo < 0 ? null : new int[]{lo, hi};
    }

    /** The sweep's pass number at a tick, or -1 when no line is open. */
    static int pass(final MatchState state, final int line, final int period, final int tick, final int k0) {
        final int[] range = range(state, line);
        if (range == null) return -1;
        final int span = range[1] - range[0] + 1;
        final int step = Math.max(MIN_STEP, period / span);
        return (Math.max(0, tick) / step + k0) / span;
    }

    /** The beam's line index at a tick with no start phase. */
    static int position(final MatchState state, final int line, final int period, final int tick) {
        return position(state, line, period, tick, 0);
    }

    /**
     * The beam's line index at a tick, or -1 when no line is open. The beam runs from the range's
     * start to its end and back, reversing every pass; {@code k0} shifts the schedule forward.
     */
    static int position(final MatchState state, final int line, final int period, final int tick, final int k0) {
        final int[] range = range(state, line);
        if (range == null) return -1;
        final int lo = range[0];
        final int span = range[1] - lo + 1;
        final int step = Math.max(MIN_STEP, period / span);
        final int k = Math.max(0, tick) / step + k0;
        final int pass = k / span;
        final int p = k % span;
        return lo + ((pass & 1) != 0 ? span - 1 - p : p);
    }

    @Override
    public void onShot(ModuleContext ctx, int ownerSeat, int hazardEntityId, int projectileEntityId) {
    }

    @Override
    public void onDeflected(ModuleContext ctx, int seat, int hazardEntityId, int pawnEntityId) {
    }

    @Override
    public void onGoal(ModuleContext ctx, int hazardEntityId, int goalSeat) {
    }
}
