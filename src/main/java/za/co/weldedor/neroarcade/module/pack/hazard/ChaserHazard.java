package za.co.weldedor.neroarcade.module.pack.hazard;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.Cell;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * <b>Chaser</b> — one or more hazards that <em>walk the maze cell by cell after the nearest
 * live pawn</em>.
 *
 * <p>Each hazard holds a heading and a fixed-point progress accumulator; every time the
 * accumulator crosses a whole cell it takes one step. A step picks, among the open neighbours
 * (not a blocking cell, not a goal cell, not solid, not taken by another chaser of the same
 * stack), the one closest to the target. The current heading is tried first, then
 * {@link #ORDER}; reversing is allowed only when it is the single open way. All of that is
 * integers.
 *
 * <p>Spawning uses {@link HazardAux#randomFreeCell} with at least {@link #PAWN_CLEARANCE} cells
 * from every pawn. A chaser takes {@link #HP} hits; killing one scores {@link #KILL_SCORE} and a
 * replacement appears after {@link #RESPAWN_TICKS}.
 */
public final class ChaserHazard implements HazardModule {

    /** Shared instance. */
    public static final ChaserHazard INSTANCE = new ChaserHazard();

    /** Ticks before a killed chaser is replaced. */
    static final int RESPAWN_TICKS = 60;

    /** Hit points of a fresh chaser. */
    static final int HP = 2;

    /** Points for killing a chaser. */
    static final int KILL_SCORE = 5;

    /** Minimum maze-cell distance from any pawn at spawn. */
    static final int PAWN_CLEARANCE = 5;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "hazard/chaser");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("count", 1, 1, 4),
            PropertySpec.integer("speed", 2, 1, 5));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.LETHAL);

    /** Directions scanned after the current heading, in tie-break order. */
    private static final int[] ORDER = {
            HazardAux.UP, HazardAux.DOWN, HazardAux.LEFT, HazardAux.RIGHT
    };

    private ChaserHazard() {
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
        return new Object[] {props.getInt("count"), props.getInt("speed")};
    }

    @Override
    public void onMatchStart(ModuleContext ctx) {
        int count = ctx.props().getInt("count");
        for (int i = 0; i < count; i++) {
            place(ctx, true);
        }
    }

    /**
     * Spawn one chaser on a safe cell, facing down. At match start it keeps clear of the
     * arena's spawn cells (the pawns are not placed yet); later it keeps off the live pawns.
     * If no cell qualifies nothing is placed; the tick's top-up tries again.
     */
    private static void place(ModuleContext ctx, boolean atStart) {
        int[] cell = HazardAux.randomFreeCell(ctx, PAWN_CLEARANCE, atStart);
        if (cell == null) {
            return;
        }
        MatchState state = ctx.state();
        int id = state.spawn(EntityKind.HAZARD,
                HazardAux.centre(cell[0]), HazardAux.centre(cell[1]), -1, ctx.stackIndex());
        if (id < 0) {
            return; // entity pool full
        }
        state.set(id, 7, HP);
        state.set(id, 8, 4);
        state.setAux(id, HazardAux.withDir(state.aux(id), HazardAux.DOWN));
    }

    @Override
    public void tick(ModuleContext ctx) {
        MatchState state = ctx.state();
        int tag = ctx.stackIndex();
        int speed = ctx.props().getInt("speed");

        // Advance each chaser's accumulator; every whole 256 is one cell step. The velocity
        // follows the resulting heading.
        for (int index = 0; index < state.entityCount(); index++) {
            int id = state.entityIdAt(index);
            if (state.get(id, 1) != EntityKind.HAZARD.ordinal()
                    || state.tag(id) != tag) {
                continue;
            }
            int aux = state.aux(id);
            int acc = HazardAux.acc(aux) + speed * 64;
            while (acc >= 256) {
                acc -= 256;
                step(state, id, tag);
            }
            aux = HazardAux.withAcc(state.aux(id), acc);
            state.setAux(id, aux);
            int dir = HazardAux.dir(aux);
            state.set(id, 4, HazardAux.dx(dir) * speed * 64);
            state.set(id, 5, HazardAux.dy(dir) * speed * 64);
        }

        // Top up: live chasers plus pending respawn markers below the count places one more.
        int count = ctx.props().getInt("count");
        int live = HazardAux.countTagged(state, EntityKind.HAZARD, tag)
                + HazardAux.countTagged(state, EntityKind.MARKER, tag);
        if (live < count) {
            place(ctx, false);
        }
    }

    /**
     * Move chaser {@code id} one cell toward the nearest live pawn (Chebyshev, wrap-aware).
     * The current heading is tried first, then {@link #ORDER}; the open neighbour nearest the
     * target (Manhattan, wrap-aware) wins, earlier candidates winning ties. It reverses only when
     * that is the single open way, and stays put when no pawn is alive or nothing is open.
     */
    static void step(MatchState state, int id, int tag) {
        int w = state.width();
        int h = state.height();
        boolean wx = state.wrapsX();
        boolean wy = state.wrapsY();
        int cx = state.get(id, 2) >> 8;
        int cy = state.get(id, 3) >> 8;

        // Nearest live pawn's cell.
        int tx = 0;
        int ty = 0;
        int best = Integer.MAX_VALUE;
        for (int s = 0; s < state.seatCount(); s++) {
            int pawn = state.pawnId(s);
            if (state.seatAlive(s) && pawn >= 0 && state.exists(pawn)) {
                int px = state.get(pawn, 2) >> 8;
                int py = state.get(pawn, 3) >> 8;
                int d = Math.max(Math.abs(HazardAux.delta(cx, px, w, wx)),
                        Math.abs(HazardAux.delta(cy, py, h, wy)));
                if (d < best) {
                    best = d;
                    tx = px;
                    ty = py;
                }
            }
        }
        if (best == Integer.MAX_VALUE) {
            return; // no live pawn to hunt right now
        }

        int aux = state.aux(id);
        int dir = HazardAux.dir(aux);
        int reverse = HazardAux.opposite(dir);
        int chosen = -1;
        int chosenDist = Integer.MAX_VALUE;
        int open = 0;
        boolean reverseOpen = false;
        // k == -1 tries the current heading; the rest of ORDER follows, skipping it.
        for (int k = -1; k < ORDER.length; k++) {
            int d = k < 0 ? dir : ORDER[k];
            if (k >= 0 && d == dir) {
                continue;
            }
            int nx = cx + HazardAux.dx(d);
            int ny = cy + HazardAux.dy(d);
            if (wx) {
                nx = Math.floorMod(nx, w);
            }
            if (wy) {
                ny = Math.floorMod(ny, h);
            }
            if (!enterable(state, id, tag, nx, ny)) {
                continue;
            }
            open++;
            if (d == reverse) {
                reverseOpen = true;
            } else {
                int dist = Math.abs(HazardAux.delta(nx, tx, w, wx)) + Math.abs(HazardAux.delta(ny, ty, h, wy));
                if (dist < chosenDist) {
                    chosenDist = dist;
                    chosen = d;
                }
            }
        }
        if (chosen < 0 && reverseOpen && open == 1) {
            chosen = reverse; // dead end
        }
        if (chosen < 0) {
            return; // boxed in: stand still
        }
        int nx = cx + HazardAux.dx(chosen);
        int ny = cy + HazardAux.dy(chosen);
        state.set(id, 2, state.wrapX(HazardAux.centre(nx)));
        state.set(id, 3, state.wrapY(HazardAux.centre(ny)));
        state.setAux(id, HazardAux.withDir(state.aux(id), chosen));
    }

    /**
     * Whether chaser {@code self} may enter cell (nx, ny): not a blocking cell, not a goal cell,
     * not solid, and not occupied by another chaser of the same stack.
     */
    private static boolean enterable(MatchState state, int self, int tag, int nx, int ny) {
        byte cell = state.cell(nx, ny);
        if (Cell.blocks(cell) || Cell.goalSeat(cell) >= 0 || state.solidAt(nx, ny)) {
            return false;
        }
        for (int i = 0; i < state.entityCount(); i++) {
            int other = state.entityIdAt(i);
            if (other != self && state.get(other, 1) == EntityKind.HAZARD.ordinal() && state.tag(other) == tag
                    && state.occupies(other, nx, ny)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onShot(ModuleContext ctx, int ownerSeat, int hazardEntityId, int projectileEntityId) {
        MatchState state = ctx.state();
        if (state.damageEntity(hazardEntityId, 1)) {
            state.addScore(ownerSeat, KILL_SCORE);
            HazardAux.spawnMarker(state, ctx.stackIndex(), RESPAWN_TICKS);
        }
    }

    @Override
    public void onGoal(ModuleContext ctx, int hazardEntityId, int goalSeat) {
        // The chaser is removed; a marker brings a replacement after RESPAWN_TICKS.
        ctx.state().remove(hazardEntityId);
        HazardAux.spawnMarker(ctx.state(), ctx.stackIndex(), RESPAWN_TICKS);
    }
}
