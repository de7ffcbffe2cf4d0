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
import za.co.weldedor.neroarcade.runtime.Deflect;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * A ball that ricochets through the play area.
 *
 * <h2>Serve</h2>
 * The ball serves from the nearest open tile to the centre of the arena, waits
 * {@link #SERVE_DELAY} ticks, and then heads in a random diagonal. Whenever
 * fewer balls are live than {@code count}, another is served.
 *
 * <h2>Deflection</h2>
 * A pawn reflects the ball via {@link Deflect}; the bounce then picks up the
 * pawn's motion as {@link #ENGLISH} and gets a floor on its speed on both axes.
 *
 * <h2>On goal</h2>
 * A ball entering a goal gives every other living seat one point and is
 * removed.
 */
public final class BouncingBallHazard implements HazardModule {
    /** The singleton instance. */
    public static final BouncingBallHazard INSTANCE = new BouncingBallHazard();

    /** Ticks a served ball waits on the centre spot before it leaves. */
    static final int SERVE_DELAY = 40;

    /** Speed added along the pawn's motion on a deflection. */
    static final int ENGLISH = 32;

    /** A floor on the speed perpendicular to the pawn's motion after a deflection. */
    static final int MIN_PERPENDICULAR = 64;

    /** A floor on the speed along the pawn's motion after a deflection. */
    static final int MIN_ALONG = 64;

    /** One sub-step is half a tile, so no wall is ever passed through. */
    private static final int SUB_STEP = 128;

    private static final Identifier ID = Identifier.fromNamespaceAndPath(
            "neroarcade", "hazard/bouncing_ball");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("count", 1, 1, 4),
            PropertySpec.integer("speed", 3, 1, 5));

    /** Lethal and awarding score. */
    private static final Set<ModuleFlag> FLAGS =
            Set.of(ModuleFlag.LETHAL, ModuleFlag.SCORES);

    private BouncingBallHazard() { }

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
            serve(ctx, i, count);
        }
    }

    /**
     * Spawns serve {@code i} of {@code count} near the centre spot.
     *
     * <p>Several balls fan out along the width of the arena rather than
     * stacking on one tile.
     */
    static void serve(ModuleContext ctx, int i, int count) {
        MatchState state = ctx.state();
        int w = state.width();
        int h = state.height();
        int cx = Math.max(0, Math.min(w - 1, w / 2 + (i - count / 2)));
        int cy = h / 2;
        int[] cell = nearestOpen(state, cx, cy);
        int id = state.spawn(EntityKind.HAZARD,
                HazardAux.centre(cell[0]), HazardAux.centre(cell[1]),
                -1, ctx.stackIndex());
        if (id < 0) {
            return;
        }
        // Entity fields 8 and 7.
        state.set(id, 8, 4);
        state.set(id, 7, 1);
        state.setAux(id, HazardAux.withCounter(state.aux(id), SERVE_DELAY));
    }

    /**
     * The nearest tile to {@code (cx, cy)}, searched in growing square rings,
     * that neither blocks nor is a goal; {@code (cx, cy)} itself if none is.
     */
    private static int[] nearestOpen(MatchState state, int cx, int cy) {
        int max = Math.max(state.width(), state.height());
        for (int r = 0; r <= max; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r) {
                        continue;
                    }
                    int x = cx + dx;
                    int y = cy + dy;
                    if (x < 0 || y < 0 || x >= state.width() || y >= state.height()) {
                        continue;
                    }
                    byte v = state.cell(x, y);
                    if (!Cell.blocks(v) && Cell.goalSeat(v) < 0) {
                        return new int[] {x, y};
                    }
                }
            }
        }
        return new int[] {cx, cy};
    }

    @Override
    public void tick(ModuleContext ctx) {
        MatchState state = ctx.state();
        int tag = ctx.stackIndex();
        int velocity = ctx.props().getInt("speed") * (SUB_STEP / 2);

        // Entity fields: 1 kind, 2 x, 3 y, 4 x velocity, 5 y velocity.
        // Balls are found by kind and stack tag.
        int index = 0;
        while (index < state.entityCount()) {
            int id = state.entityIdAt(index++);
            if (state.get(id, 1) != EntityKind.HAZARD.ordinal()
                    || state.tag(id) != tag) {
                continue;
            }
            int aux = state.aux(id);
            int counter = HazardAux.counter(aux);

            // A waiting ball counts down, then leaves in a random diagonal.
            if (counter > 0) {
                counter--;
                state.setAux(id, HazardAux.withCounter(aux, counter));
                if (counter == 0) {
                    int d = ctx.rng().nextInt(0, 3);
                    state.set(id, 4, (d & 1) != 0 ? velocity : -velocity);
                    state.set(id, 5, (d & 2) != 0 ? velocity : -velocity);
                }
                continue;
            }
            moveAxis(state, id, true);
            moveAxis(state, id, false);
        }

        // Top up to the configured count once the scan is done.
        int count = ctx.props().getInt("count");
        int live = HazardAux.countTagged(state, EntityKind.HAZARD, tag);
        if (live < count) {
            serve(ctx, live, count);
        }
    }

    /**
     * Moves one axis half a tile at a time, reversing the velocity on that
     * axis and stopping at the first blocking tile.
     */
    private static void moveAxis(MatchState state, int id, boolean horizontal) {
        int field = horizontal ? 4 : 5;
        int v = state.get(id, field);
        int x = state.get(id, 2);
        int y = state.get(id, 3);
        int sign = Integer.signum(v);
        int remaining = Math.abs(v);
        int pos = horizontal ? x : y;
        while (remaining > 0) {
            int step = Math.min(SUB_STEP, remaining);
            int next = horizontal
                    ? state.wrapX(pos + sign * step)
                    : state.wrapY(pos + sign * step);
            int cx = (horizontal ? next : x) >> 8;
            int cy = (horizontal ? y : next) >> 8;
            if (Cell.blocks(state.cell(cx, cy))) {
                state.set(id, field, -v);
                break;
            }
            pos = next;
            remaining -= step;
        }
        state.set(id, horizontal ? 2 : 3, pos);
    }

    @Override
    public void onDeflected(ModuleContext ctx, int seat, int hazardEntityId, int pawnEntityId) {
        MatchState state = ctx.state();
        // Reflect, then add the pawn's own motion and floors on both axes.
        // Clamped so speed never exceeds the configured maximum.
        Deflect.reflect(state, hazardEntityId);
        if (!state.exists(hazardEntityId) || pawnEntityId < 0 || !state.exists(pawnEntityId)) {
            return;
        }
        int pvx = state.get(pawnEntityId, 4);
        int pvy = state.get(pawnEntityId, 5);

        // The axis the pawn moves along; a still pawn adds nothing.
        boolean alongX;
        int pawnV;
        if (pvx != 0) {
            alongX = true;
            pawnV = pvx;
        } else if (pvy != 0) {
            alongX = false;
            pawnV = pvy;
        } else {
            return;
        }
        int max = ctx.props().getInt("speed") * (SUB_STEP / 2);
        int alongField = alongX ? 4 : 5;
        int perpField = alongX ? 5 : 4;
        int along = state.get(hazardEntityId, alongField)
                + Integer.signum(pawnV) * ENGLISH;
        along = Math.max(-max, Math.min(max, along));
        if (Math.abs(along) < MIN_ALONG) {
            // A zero speed takes the pawn's direction.
            along = (along == 0 ? Integer.signum(pawnV) : Integer.signum(along)) * MIN_ALONG;
        }
        state.set(hazardEntityId, alongField, along);

        // The floor. Sign from the perpendicular motion if there was any, else
        // away from the pawn.
        int perp = state.get(hazardEntityId, perpField);
        if (Math.abs(perp) < MIN_PERPENDICULAR) {
            int sign = Integer.signum(perp);
            if (sign == 0) {
                int coordField = alongX ? 3 : 2;
                int away = state.get(hazardEntityId, coordField) - state.get(pawnEntityId, coordField);
                sign = away < 0 ? -1 : 1;
            }
            state.set(hazardEntityId, perpField, sign * MIN_PERPENDICULAR);
        }
    }

    @Override
    public void onGoal(ModuleContext ctx, int hazardEntityId, int goalSeat) {
        MatchState state = ctx.state();
        for (int s = 0; s < state.seatCount(); s++) {
            if (s != goalSeat && state.seatAlive(s)) {
                state.addScore(s, 1);
            }
        }
        state.remove(hazardEntityId);
    }
}
