package za.co.weldedor.neroarcade.module.pack.pawn;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.HitOutcome;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.runtime.Cell;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * Paddle pawn — a segmented bar the player sweeps along one axis: a head on the seat's body
 * line plus body segments carried as following {@code SEGMENT} entities. The axis property
 * fixes which axis is playable; seats 2 and 3 (mod 4) use the other axis.
 *
 * <p>The paddle occupies {@code length} cells around the sweep position.
 */
public final class PaddlePawn implements PawnModule {
    public static final PaddlePawn INSTANCE = new PaddlePawn();

    /** Movement integrates in sub-cell steps so a fast bar cannot tunnel through a wall. */
    private static final int SUB_STEP = 128;

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("length", 3, 1, 8),
            PropertySpec.integer("speed", 3, 1, 5),
            PropertySpec.enumeration("axis", "horizontal", "horizontal", "vertical"));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.ONE_AXIS);

    private PaddlePawn() {}

    @Override
    public Identifier id() {
        return Identifier.fromNamespaceAndPath("neroarcade", "pawn/paddle");
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return FLAGS;
    }

    /** The axis this seat's bar sweeps along: the authored axis, swapped for seats 2 and 3 (mod 4). */
    static boolean horizontal(PropertyValues props, int seat) {
        boolean base = "horizontal".equals(props.getEnum("axis"));
        // Seats 0 and 1 keep the authored axis, seats 2 and 3 swap it, and the pattern repeats
        // from seat 4.
        return (seat & 3) < 2 ? base : !base;
    }

    /** Even seats defend the high edge of the field, odd seats the low edge. */
    private static boolean near(int seat) {
        return (seat & 1) == 0;
    }

    /** The sweep line: the cell row the bar travels on, third row in from the seat's edge. */
    static int bodyLine(MatchState s, boolean horizontal, int seat) {
        int side = horizontal ? s.height() : s.width();
        // On a field 20 cells tall, a near seat's bar runs on row 17 with its goal on row 18; a
        // far seat's bar runs on row 2 with its goal on row 1.
        return near(seat) ? side - 3 : 2;
    }

    /** The goal line behind the bar, second row in from the seat's edge. */
    static int goalLine(MatchState s, boolean horizontal, int seat) {
        int side = horizontal ? s.height() : s.width();
        return near(seat) ? side - 2 : 1;
    }

    /** Offset of segment {@code k} (k = 1..length-1) from the head, alternating to each side. */
    static int offset(int k) {
        // k = 1, 2, 3, 4 gives -1, 1, -2, 2, so the bar grows toward the low side first; a 4-cell
        // bar spans offsets -2..1, matching low(4) and high(4).
        return (k & 1) == 1 ? -((k + 1) / 2) : k / 2;
    }

    /** Smallest offset of a {@code length}-cell bar: head plus {@code length-1} segments. */
    static int low(int length) {
        return -(length / 2);
    }

    /** Largest offset of a {@code length}-cell bar. */
    static int high(int length) {
        return (length - 1) / 2;
    }

    @Override
    public void spawn(ModuleContext ctx, int seat, int cellX, int cellY) {
        MatchState s = ctx.state();
        boolean horiz = horizontal(ctx.props(), seat);
        int length = ctx.props().getInt("length");
        int lo = low(length);
        int hi = high(length);
        int line = bodyLine(s, horiz, seat);
        int side = horiz ? s.width() : s.height();
        // The bar's sweep range keeps the whole bar inside the field.
        int along = Math.max(1 - lo, Math.min(side - 2 - hi, horiz ? cellX : cellY));
        int cx = horiz ? along : line;
        int cy = horiz ? line : along;
        // Empty cells on the seat's goal line become its goal cells.
        int goal = goalLine(s, horiz, seat);
        // Only cells reading 0 are claimed, so anything already on the goal line stays.
        for (int i = 0; i < side; i++) {
            int gx = horiz ? i : goal;
            int gy = horiz ? goal : i;
            if (s.cell(gx, gy) == 0) {
                s.setCell(gx, gy, Cell.goal(seat));
            }
        }
        int id = s.spawn(EntityKind.PAWN, GridStep.centre(cx), GridStep.centre(cy), seat, 0);
        // The pawn id is recorded even when the spawn failed, so later lookups see the negative
        // id.
        s.setPawnId(seat, id);
        if (id < 0) {
            return;
        }
        // A buttons-only bar starts drifting along its sweep axis.
        if (GridStep.buttonsOnly(ctx)) {
            s.setAux(id, GridStep.withDir(s.aux(id), horiz ? GridStep.RIGHT : GridStep.DOWN));
        }
        for (int k = 1; k < length; k++) {
            int off = offset(k);
            // Segments sit beside the head along the sweep axis, on the same body line.
            int sx = horiz ? s.wrapX(GridStep.centre(cx + off)) : GridStep.centre(cx);
            int sy = horiz ? GridStep.centre(cy) : s.wrapY(GridStep.centre(cy + off));
            int seg = s.spawn(EntityKind.SEGMENT, sx, sy, seat, 0);
            if (seg < 0) {
                // A failed segment spawn ends the loop, leaving a bar shorter than the length
                // property.
                break;
            }
            // The segment's offset from the head, stored biased by 8.
            s.setAux(seg, GridStep.withData(s.aux(seg), off + 8));
        }
    }

    @Override
    public void applyInput(ModuleContext ctx, int seat, Intent intent) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        boolean horiz = horizontal(ctx.props(), seat);
        int speed = GridStep.speed(s, seat, ctx.props().getInt("speed"));
        int v;
        if (GridStep.buttonsOnly(ctx)) {
            // The bar drifts in its current direction: A reverses it, holding B stops it.
            int aux = s.aux(id);
            int dir = GridStep.dir(aux);
            if (intent.aPressed()) {
                dir = GridStep.reverse(dir);
                s.setAux(id, GridStep.withDir(aux, dir));
            }
            int sign = horiz ? GridStep.dx(dir) : GridStep.dy(dir);
            // Holding B zeroes the speed but keeps the stored direction, so releasing B resumes
            // the same drift.
            v = intent.b() ? 0 : sign * speed * GridStep.UNITS_PER_SPEED;
        } else {
            // Input along the sweep axis sets the velocity.
            v = GridStep.oneAxis(intent, horiz) * speed * GridStep.UNITS_PER_SPEED;
        }
        // Only the sweep-axis velocity slot is nonzero; tick reads slot 4 or 5 back using the same
        // axis choice.
        s.set(id, 4, horiz ? v : 0);
        s.set(id, 5, horiz ? 0 : v);
    }

    @Override
    public void tick(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        boolean horiz = horizontal(ctx.props(), seat);
        int length = ctx.props().getInt("length");
        int lo = low(length);
        int hi = high(length);
        int x = s.get(id, 2);
        int y = s.get(id, 3);
        int velocity = horiz ? s.get(id, 4) : s.get(id, 5);
        // The cell on the perpendicular axis, which stays fixed while the bar sweeps.
        int lineCell = (horiz ? y : x) >> 8;
        int pos = horiz ? x : y;
        int sign = Integer.signum(velocity);
        int remaining = Math.abs(velocity);
        while (remaining > 0) {
            int step = Math.min(SUB_STEP, remaining);
            int next = horiz ? s.wrapX(pos + sign * step) : s.wrapY(pos + sign * step);
            int cNew = next >> 8;
            // Blocks are checked only when the head enters a new cell; movement within a cell is
            // never stopped.
            if (cNew != pos >> 8) {
                // Only the end of the bar moving into a new cell can be obstructed.
                int lead = cNew + (sign > 0 ? hi : lo);
                int cx = horiz ? lead : lineCell;
                int cy = horiz ? lineCell : lead;
                if (GridStep.blocked(s, cx, cy)) {
                    // A blocked step drops the rest of this tick's movement, and the bar stays at
                    // its last free sub-position.
                    break;
                }
            }
            pos = next;
            remaining -= step;
        }
        if (horiz) {
            s.set(id, 2, pos);
        } else {
            s.set(id, 3, pos);
        }
        // These are read back after the write so the segments follow the head's new position.
        int px = s.get(id, 2);
        int py = s.get(id, 3);
        s.forEach(EntityKind.SEGMENT, seg -> {
            // Segments belonging to other seats are left alone.
            if (s.get(seg, 6) != seat) {
                return;
            }
            // This removes the bias and scales cells to sub-units: a stored 7 becomes offset -1,
            // placing the segment 256 units before the head.
            int off = GridStep.data(s.aux(seg)) - 8;
            s.set(seg, 2, horiz ? s.wrapX(px + off * 256) : px);
            s.set(seg, 3, horiz ? py : s.wrapY(py + off * 256));
        });
        GridStep.moveProjectiles(s, seat);
        GridStep.voidCheck(s, seat);
    }

    @Override
    public HitOutcome onHit(ModuleContext ctx, int seat, int entityId) {
        MatchState s = ctx.state();
        // An entity that no longer exists is ignored.
        if (!s.exists(entityId)) {
            return HitOutcome.IGNORE;
        }
        int kind = s.get(entityId, 1);
        return kind == EntityKind.HAZARD.ordinal() || kind == EntityKind.PROJECTILE.ordinal()
                ? HitOutcome.DEFLECT
                : HitOutcome.IGNORE;
    }

    @Override
    public SeatInput opponentInput(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int pawn = s.pawnId(seat);
        if (pawn < 0 || !s.exists(pawn)) {
            return SeatInput.NONE;
        }
        boolean horiz = horizontal(ctx.props(), seat);
        int pos = horiz ? s.get(pawn, 2) : s.get(pawn, 3);
        int linePos = horiz ? s.get(pawn, 3) : s.get(pawn, 2);
        // The field length along the sweep axis, in sub-units: 20 cells give 5120.
        int extent = (horiz ? s.width() : s.height()) << 8;
        boolean wraps = horiz ? s.wrapsX() : s.wrapsY();
        // With no threat tracked, ride toward the lane's centre.
        int target = extent / 2;
        // The nearest lethal hazard closing on the bar line gives the predicted along-axis
        // crossing point.
        int bestDist = Integer.MAX_VALUE;
        int bestA = 0;
        boolean found = false;
        for (int i = 0; i < s.entityCount(); i++) {
            int id = s.entityIdAt(i);
            if (s.get(id, 1) != EntityKind.HAZARD.ordinal() || !lethal(ctx, id)) {
                continue;
            }
            int bAlong = horiz ? s.get(id, 2) : s.get(id, 3);
            int bPerp = horiz ? s.get(id, 3) : s.get(id, 2);
            int vAlong = horiz ? s.get(id, 4) : s.get(id, 5);
            int vPerp = horiz ? s.get(id, 5) : s.get(id, 4);
            // Hazards that are not moving across the bar line, are moving away from it, or sit
            // exactly on it are skipped.
            if (vPerp == 0 || Integer.signum(vPerp) != Integer.signum(linePos - bPerp)) {
                continue;
            }
            int dist = Math.abs(linePos - bPerp);
            if (dist < bestDist) {
                bestDist = dist;
                // Ticks to reach the line are dist / |vPerp|, rounded down. A dist of 1024 at
                // vPerp -256 takes 4 ticks, so a hazard at along 1000 with vAlong 64 is expected
                // at 1256.
                bestA = bAlong + vAlong * (dist / Math.abs(vPerp));
                found = true;
            }
        }
        if (found) {
            // On a wrapping axis the prediction wraps around; otherwise it is folded between the
            // open ends of the body line.
            target = wraps ? Math.floorMod(bestA, extent) : reflect(s, horiz, seat, bestA);
        }
        // Keep the target inside the field.
        target = wraps ? Math.floorMod(target, extent) : Math.max(0, Math.min(extent - 1, target));
        int diff = target - pos;
        if (wraps) {
            // This takes the shorter way around the seam. With extent 5120, pos 5000 and target
            // 100, diff becomes 220 (forward) rather than -4900.
            diff = Math.floorMod(diff + extent / 2, extent) - extent / 2;
        }
        // Within one cell (256 units) of the target, no input is sent.
        if (Math.abs(diff) <= 256) {
            return SeatInput.NONE;
        }
        // Press the direction that moves the bar toward the target; the dead zone above
        // stops it oscillating.
        int button = horiz ? (diff > 0 ? SeatInput.RIGHT : SeatInput.LEFT)
                : (diff > 0 ? SeatInput.DOWN : SeatInput.UP);
        return SeatInput.of(button, 0, 0);
    }

    /**
     * A bar-axis coordinate folded back and forth through the span from the first to the last
     * open cell of the body line; returned unchanged when the line has no open cell.
     */
    static int reflect(MatchState s, boolean horiz, int seat, int a) {
        int line = bodyLine(s, horiz, seat);
        int side = horiz ? s.width() : s.height();
        int lo = -1;
        int hi = -1;
        for (int i = 0; i < side; i++) {
            boolean open = horiz ? !GridStep.blocked(s, i, line) : !GridStep.blocked(s, line, i);
            if (open) {
                if (lo < 0) {
                    lo = i;
                }
                hi = i;
            }
        }
        if (lo < 0) {
            return a;
        }
        int l = lo << 8;
        int h = ((hi + 1) << 8) - 1;
        int w = h - l + 1;
        // Open cells 1..18 give l = 256, h = 4863 and w = 4608. Then a = 5000 gives p = 4744,
        // which folds to 4471, so the result is 4727, mirrored back from the end of the span.
        int p = Math.floorMod(a - l, 2 * w);
        if (p >= w) {
            p = 2 * w - 1 - p;
        }
        return l + p;
    }

    /** A hazard reads threatening via its module when bound, else the entity's lethal bit. */
    private static boolean lethal(ModuleContext ctx, int id) {
        MatchState s = ctx.state();
        ResolvedGame game = ctx.game();
        int tag = s.tag(id);
        // With no game, or a tag past the bound hazard list, the check falls back to the entity's
        // own bit.
        if (game != null && tag < game.hazards().size()) {
            HazardModule hazard = game.hazards().get(tag);
            return hazard.lethal(game.hazardProps().get(tag));
        }
        // Bit value 4 of slot 8 marks the hazard lethal.
        return (s.get(id, 8) & 4) != 0;
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        // The order is length, then speed.
        return new Object[] {props.getInt("length"), props.getInt("speed")};
    }

    @Override
    public String genreTag() {
        return "duel";
    }
}
