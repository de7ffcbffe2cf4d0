package za.co.weldedor.neroarcade.module.pack.pawn;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.HitOutcome;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Runner pawn — runs on its own along the vertical axis, reversing when blocked; the player
 * steps sideways one lane at a time and jumps with A. While airborne it moves faster, ignores
 * hits and skips the void check.
 *
 * <p>The aux counter holds the remaining airborne ticks; the aux data holds the lane-change
 * lockout in bits 0-3 and the last horizontal motion code (1 or 2 for the two directions,
 * 0 for none) in bits 4-5.
 */
public final class RunnerPawn implements PawnModule {
    public static final RunnerPawn INSTANCE = new RunnerPawn();

    /** Ticks during which no lane change or jump is taken, after a lane change or a landing. */
    static final int LANE_LOCKOUT = 4;

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("speed", 3, 1, 5),
            PropertySpec.integer("jump", 2, 1, 4));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.AUTO_MOVE, ModuleFlag.ONE_AXIS);

    private RunnerPawn() {}

    @Override
    public Identifier id() {
        return Identifier.fromNamespaceAndPath("neroarcade", "pawn/runner");
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return FLAGS;
    }

    /** Airborne ticks for a jump, clamped to the counter's 1..255 range. */
    static int hopTicks(int jump, int gravity) {
        // The result is 128 * jump / gravity, with gravity below 1 treated as 1. Jump 2 with
        // gravity 4 gives 64 ticks; jump 2 with gravity 1 gives 256, which is clamped to 255.
        return Math.min(255, Math.max(1, 128 * jump / Math.max(1, gravity)));
    }

    @Override
    public void spawn(ModuleContext ctx, int seat, int cellX, int cellY) {
        MatchState s = ctx.state();
        int id = s.spawn(EntityKind.PAWN, GridStep.centre(cellX), GridStep.centre(cellY), seat, 0);
        s.setPawnId(seat, id);
    }

    @Override
    public void applyInput(ModuleContext ctx, int seat, Intent intent) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int aux = s.aux(id);
        int airborne = GridStep.counter(aux);
        boolean wasAirborne = airborne > 0;
        // The airborne counter drops by one on each input call.
        if (airborne > 0) {
            airborne--;
        }
        int data = GridStep.data(aux);
        int lockout = data & 0xF;
        if (lockout > 0) {
            lockout--;
        }
        // Landing in this call starts at least the full lockout, so a jump or lane change cannot
        // follow at once.
        if (wasAirborne && airborne == 0) {
            lockout = Math.max(lockout, LANE_LOCKOUT);
        }
        int lastM = (data >> 4) & 0x3;

        // Step one lane sideways only when the horizontal input changes, on the ground and
        // outside the lockout; a held direction steps once.
        int m = GridStep.oneAxis(intent, true);
        int code = m > 0 ? 1 : (m < 0 ? 2 : 0);
        // lastM is overwritten with the current code on every call, even when the step is refused.
        // A direction held through a lockout or against a wall therefore never steps later; it
        // must be released first.
        if (airborne == 0 && m != 0 && code != lastM && lockout == 0
                && !GridStep.buttonsOnly(ctx)) {
            int cx = s.get(id, 2) >> 8;
            int cy = s.get(id, 3) >> 8;
            int nx = GridStep.wrapCellX(s, cx + m);
            if (!GridStep.blocked(s, nx, cy)) {
                // The runner snaps to the centre of the new lane.
                s.set(id, 2, GridStep.centre(nx));
                lockout = LANE_LOCKOUT;
            }
        }

        // Held A also counts, so holding it jumps again as soon as the landing lockout ends. A
        // lane change in this call sets the lockout, which rules out a jump in the same call.
        if (airborne == 0 && lockout == 0 && (intent.aPressed() || intent.a())) {
            airborne = hopTicks(ctx.props().getInt("jump"), s.gravity());
        }
        aux = GridStep.withCounter(aux, airborne);
        // The lockout keeps 4 bits (0..15), and the motion code takes the next 2.
        aux = GridStep.withData(aux, (lockout & 0xF) | (code << 4));
        s.setAux(id, aux);
    }

    @Override
    public void tick(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int aux = s.aux(id);
        // Any direction other than DOWN runs as UP.
        int dir = GridStep.dir(aux) == GridStep.DOWN ? GridStep.DOWN : GridStep.UP;
        boolean airborne = GridStep.counter(aux) > 0;
        int speed = GridStep.speed(s, seat, ctx.props().getInt("speed"));
        int v = speed * GridStep.UNITS_PER_SPEED;
        if (airborne) {
            int jump = ctx.props().getInt("jump");
            // This spreads the jump's cells over the hop: jump 2 over 64 ticks adds 512 / 64 = 8
            // units per tick.
            v += jump * 256 / hopTicks(jump, s.gravity());
        }
        int x = s.get(id, 2);
        int y0 = s.get(id, 3);
        int velocity = GridStep.dy(dir) * v;
        int y1 = GridStep.move(s, x, y0, velocity, false);
        // A move that ends short of the unobstructed wrapped target means something blocked it.
        if (v > 0 && y1 != s.wrapY(y0 + velocity)) {
            // Blocked: turn around.
            dir = GridStep.reverse(dir);
            s.setAux(id, GridStep.withDir(aux, dir));
        }
        s.set(id, 3, y1);
        // Horizontal velocity is always 0 because lane changes set the position directly; the
        // stored vertical velocity leaves out the airborne bonus.
        s.set(id, 4, 0);
        s.set(id, 5, GridStep.dy(dir) * speed * GridStep.UNITS_PER_SPEED);
        GridStep.moveProjectiles(s, seat);
        if (!airborne) {
            GridStep.voidCheck(s, seat);
        }
    }

    @Override
    public HitOutcome onHit(ModuleContext ctx, int seat, int entityId) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        // Hits are ignored only while airborne; with no live pawn, the hit still damages.
        if (id >= 0 && s.exists(id) && GridStep.counter(s.aux(id)) > 0) {
            return HitOutcome.IGNORE;
        }
        return HitOutcome.DAMAGE;
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {props.getInt("speed"), props.getInt("jump")};
    }

    @Override
    public String genreTag() {
        return "run";
    }
}
