package za.co.weldedor.neroarcade.module.pack.pawn;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * The serpent (grow). A head followed by a chain of {@code SEGMENT} entities
 * that trail along the head's path; each collected pickup lengthens it.
 * Segments carry their play-order index in aux.
 */
public final class SerpentPawn implements PawnModule {

    public static final SerpentPawn INSTANCE = new SerpentPawn();

    /** Upper bound on body segments; growth stops once it is reached. */
    public static final int MAX_SEGMENTS = 48;

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("speed", 3, 1, 5),
            PropertySpec.integer("start_length", 3, 1, 8));

    private static final Set<ModuleFlag> FLAGS =
            Set.of(ModuleFlag.AUTO_MOVE, ModuleFlag.LETHAL_TO_PAWNS);

    private SerpentPawn() {}

    @Override public Identifier id() { return Identifier.fromNamespaceAndPath("neroarcade", "pawn/serpent"); }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return FLAGS; }

    @Override
    public void spawn(ModuleContext ctx, int seat, int cellX, int cellY) {
        MatchState s = ctx.state();
        // face the board centre along the dominant axis
        int toX = s.width() / 2 - cellX;
        int toY = s.height() / 2 - cellY;
        // Ties go horizontal, and a spawn on the exact centre faces RIGHT. Example: 20x10 board,
        // cell (3,2): toX=7, toY=3, so the head faces RIGHT.
        int dir = Math.abs(toX) >= Math.abs(toY) ? (toX >= 0 ? GridStep.RIGHT : GridStep.LEFT) : (toY > 0 ? GridStep.DOWN : GridStep.UP);
        int id =
                s.spawn(
                        EntityKind.PAWN,
                        GridStep.centre(cellX),
                        GridStep.centre(cellY),
                        seat,
                        0);
        // This is recorded before the check, so a failed spawn leaves its negative id stored for
        // the seat.
        s.setPawnId(seat, id);
        if (id < 0) return;
        s.setAux(id, GridStep.withDir(s.aux(id), dir));
        int px = cellX;
        int py = cellY;
        // lay the body out behind the head; once a blocking cell is met the
        // remaining segments stack on the last free cell
        boolean unfolding = true;
        int length = ctx.props().getInt("start_length");
        // The head counts toward start_length, so 3 gives a head plus segments with indices 1 and
        // 2.
        for (int k = 1; k < length; k++) {
            if (unfolding) {
                // This steps opposite to the heading, i.e. behind the head, wrapping at the board
                // edges.
                int nx = GridStep.wrapCellX(s, px - GridStep.dx(dir));
                int ny = GridStep.wrapCellY(s, py - GridStep.dy(dir));
                byte c = s.cell(nx, ny);
                // Only cell values 0 and 5 let the body extend; any other value stops unfolding
                // for good, even if later cells are free.
                if (c != 0 && c != 5) {
                    unfolding = false;
                } else {
                    px = nx;
                    py = ny;
                }
            }
            int seg =
                    s.spawn(
                            EntityKind.SEGMENT,
                            GridStep.centre(px),
                            GridStep.centre(py),
                            seat,
                            0);
            // Stopping at the first failed spawn keeps the stored indices contiguous from 1, which
            // segments() relies on.
            if (seg < 0) break;
            s.setAux(seg, GridStep.withData(s.aux(seg), k));
        }
    }

    @Override
    public void applyInput(ModuleContext ctx, int seat, Intent intent) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int dir = GridStep.dir(s.aux(id));
        if (GridStep.buttonsOnly(ctx)) {
            // a turns counter-clockwise, b clockwise
            if (intent.aPressed()) dir = turn(s, seat, id, dir, GridStep.ccw(dir));
            // With both pressed, the second turn is judged from the first one's result, so an
            // accepted pair cancels out.
            if (intent.bPressed()) dir = turn(s, seat, id, dir, GridStep.cw(dir));
        } else {
            // an opposite press keeps the heading (see turn)
            int mx = intent.moveX();
            int my = intent.moveY();
            int want = -1;
            // Example: heading RIGHT with (1,1) held aims DOWN.
            if (mx != 0 && my != 0) {
                // diagonal presses aim along the axis perpendicular to the heading
                want = GridStep.horizontal(dir) ? (my > 0 ? GridStep.DOWN : GridStep.UP)
                        : (mx > 0 ? GridStep.RIGHT : GridStep.LEFT);
            } else if (mx != 0) {
                want = mx > 0 ? GridStep.RIGHT : GridStep.LEFT;
            } else if (my != 0) {
                want = my > 0 ? GridStep.DOWN : GridStep.UP;
            }
            if (want >= 0) dir = turn(s, seat, id, dir, want);
        }
        s.setAux(id, GridStep.withDir(s.aux(id), dir));
    }

    /** Returns {@code want} as the new heading, unless it is a reversal or
     * points straight into the first body segment; then the heading is kept. */
    private static int turn(MatchState s, int seat, int head, int dir, int want) {
        if (want == GridStep.reverse(dir)) return dir;
        // Shifting position slots 2 and 3 right by 8 yields the cell index.
        int hx = s.get(head, 2) >> 8;
        int hy = s.get(head, 3) >> 8;
        int nx = GridStep.wrapCellX(s, hx + GridStep.dx(want));
        int ny = GridStep.wrapCellY(s, hy + GridStep.dy(want));
        int[] body = segments(s, seat);
        // Slot 0 is -1 when no segment carries index 1.
        if (body.length > 0 && body[0] >= 0) {
            int sx = s.get(body[0], 2) >> 8;
            int sy = s.get(body[0], 3) >> 8;
            // a first segment still sitting on the head's cell does not block
            boolean onHead = sx == hx && sy == hy;
            if (!onHead && sx == nx && sy == ny) return dir;
        }
        return want;
    }

    @Override
    public void tick(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int aux = s.aux(id);
        int dir = GridStep.dir(aux);
        int pending = GridStep.counter(aux);
        int speed = GridStep.speed(s, seat, ctx.props().getInt("speed"));
        int acc = GridStep.acc(aux) + speed * GridStep.UNITS_PER_SPEED;
        // acc keeps the remainder between ticks; each 256 units is one cell step, so a tick may
        // move several cells or none.
        while (acc >= 256) {
            acc -= 256;
            int hx = s.get(id, 2) >> 8;
            int hy = s.get(id, 3) >> 8;
            int nx = GridStep.wrapCellX(s, hx + GridStep.dx(dir));
            int ny = GridStep.wrapCellY(s, hy + GridStep.dy(dir));
            if (GridStep.blocked(s, nx, ny)) {
                s.damageSeat(seat, 1);
                // The pawn may be gone after damage; returning avoids writing aux for a removed
                // id.
                if (s.pawnId(seat) < 0) return;
                // This drops the leftover progress, so a blocked head does not carry speed into
                // the next tick.
                acc = 0;
                break;
            }
            s.set(id, 2, GridStep.centre(nx));
            s.set(id, 3, GridStep.centre(ny));
            int[] body = segments(s, seat);
            int n = body.length;
            // With no body, growth lands on the head's old cell.
            int tailX = hx;
            int tailY = hy;
            // The tail cell is read before the shift so a new segment fills the cell the tail
            // vacates.
            if (n > 0 && body[n - 1] >= 0) {
                tailX = s.get(body[n - 1], 2) >> 8;
                tailY = s.get(body[n - 1], 3) >> 8;
            }
            // the trail: every part steps into its predecessor's cell; the
            // loop counts DOWN because part k-1's value is still the
            // old one when part k reads it
            for (int k = n - 1; k >= 1; k--) {
                // A missing index leaves its neighbour in place rather than copying from -1.
                if (body[k] >= 0 && body[k - 1] >= 0) {
                    s.set(body[k], 2, s.get(body[k - 1], 2));
                    s.set(body[k], 3, s.get(body[k - 1], 3));
                }
            }
            // part 0 takes the head's old cell
            if (n > 0 && body[0] >= 0) {
                s.set(body[0], 2, GridStep.centre(hx));
                s.set(body[0], 3, GridStep.centre(hy));
            }
            // pending growth adds a new segment on the old tail cell
            if (pending > 0) {
                // Growth is consumed even at MAX_SEGMENTS, so excess pickups are discarded rather
                // than kept.
                pending--;
                if (n < MAX_SEGMENTS) {
                    int seg =
                            s.spawn(
                                    EntityKind.SEGMENT,
                                    GridStep.centre(tailX),
                                    GridStep.centre(tailY),
                                    seat,
                                    0);
                    // Index n+1 puts the new segment after the current tail and keeps indices
                    // contiguous.
                    if (seg >= 0) s.setAux(seg, GridStep.withData(s.aux(seg), n + 1));
                }
            }
            // This is checked after the shift, so entering the cell the tail just left only bites
            // if a growth segment was spawned there.
            if (bitesItself(s, seat, nx, ny)) {
                s.damageSeat(seat, 1);
                if (s.pawnId(seat) < 0) return;
            }
        }
        aux = s.aux(id);
        aux = GridStep.withAcc(aux, acc);
        aux = GridStep.withCounter(aux, pending);
        s.setAux(id, aux);
        // Slots 4 and 5 carry heading times speed, even on a tick where the head was blocked.
        int v = speed * GridStep.UNITS_PER_SPEED;
        s.set(id, 4, GridStep.dx(dir) * v);
        s.set(id, 5, GridStep.dy(dir) * v);
        GridStep.moveProjectiles(s, seat);
        GridStep.voidCheck(s, seat);
    }

    /** Whether any of this seat's segments occupies {@code (hx,hy)}. */
    private static boolean bitesItself(MatchState s, int seat, int hx, int hy) {
        for (int i = 0; i < s.entityCount(); i++) {
            int e = s.entityIdAt(i);
            if (s.get(e, 1) != EntityKind.SEGMENT.ordinal()) continue;
            if (s.get(e, 6) != seat) continue;
            if (s.occupies(e, hx, hy)) return true;
        }
        return false;
    }

    /** This seat's segments ordered head-to-tail by their play-order index;
     * slots with no matching segment hold -1. */
    static int[] segments(MatchState s, int seat) {
        int n = 0;
        // The first pass counts, so the array is sized to the segments actually present.
        for (int i = 0; i < s.entityCount(); i++) {
            int e = s.entityIdAt(i);
            if (s.get(e, 1) != EntityKind.SEGMENT.ordinal()) continue;
            if (s.get(e, 6) != seat) continue;
            n++;
        }
        int[] out = new int[n];
        Arrays.fill(out, -1);
        for (int i = 0; i < s.entityCount(); i++) {
            int e = s.entityIdAt(i);
            if (s.get(e, 1) != EntityKind.SEGMENT.ordinal()) continue;
            if (s.get(e, 6) != seat) continue;
            int order = GridStep.data(s.aux(e));
            // Indices outside 1..n are ignored; for duplicates, the later entity in iteration
            // order wins.
            if (order >= 1 && order <= n) out[order - 1] = e;
        }
        return out;
    }

    @Override
    public void onCollect(ModuleContext ctx, int seat, int pickupEntityId) {
        // queue one more segment of growth, capped at 255
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        if (id < 0 || !s.exists(id)) return;
        int aux = s.aux(id);
        // The pending counter read by tick as queued growth.
        s.setAux(id, GridStep.withCounter(aux, Math.min(255, GridStep.counter(aux) + 1)));
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {
            props.getInt("speed"),
            props.getInt("start_length")
        };
    }

    @Override
    public String genreTag() { return "grow"; }
}
