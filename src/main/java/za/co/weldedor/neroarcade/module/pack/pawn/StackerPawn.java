/*
 * Runs a falling-block stacker for each seat: spawn creates a pivot pawn plus segment entities
 * whose offsets are packed into their aux data, and stores the shape in the pawn's aux data.
 * applyInput only records intent in the pawn's aux (repeat count, direction, drop and soft flags)
 * and does nudges and rotations at once; tick reads those flags, advances a fall accumulator, and
 * moves or lands the piece. Landing writes cell value 10 into the grid, clears full rows, scores
 * and calls spawn again, so the seat always has a fresh piece. Cell positions are read as entity
 * fields 2 and 3 shifted right by 8, and spawn must run before applyInput or tick, which look up
 * the pawn through pawnId.
 */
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
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * Stacker: a falling-block stacker. The pawn is the active piece's pivot; its segments follow it at
 * offsets stored in their aux data. A landed piece becomes static cells, full rows clear and score.
 *
 * <p>IN: horizontal nudges (repeating while held); A rotates; B hard drops; holding down soft drops.
 *
 * <p>Properties: {@code fall}, {@code shapes} (mixed / bars), {@code row_bonus}.
 */
public final class StackerPawn implements PawnModule {

    public static final StackerPawn INSTANCE = new StackerPawn();

    /**
     * Shape codes for shapeCells; any code other than the first three falls to the default, the
     * four-cell square.
     */
    static final int SHAPE_I2 = 0, SHAPE_I3 = 1, SHAPE_L3 = 2, SHAPE_O4 = 3;
    static final int TOP_OUT_DAMAGE = 9;
    /**
     * The pawn's counter field holds the repeat count in bits 0-5 (HOLD_MASK), the soft-drop flag
     * in bit 6 and the hard-drop flag in bit 7.
     */
    private static final int DROPPING = 128;
    private static final int SOFT = 64;
    private static final int HOLD_MASK = 63;

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("fall", 1, 1, 5),
            PropertySpec.enumeration("shapes", "mixed", "bars", "mixed"),
            PropertySpec.integer("row_bonus", 10, 1, 100));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.AUTO_MOVE, ModuleFlag.SCORES);

    private StackerPawn() {}

    @Override
    public Identifier id() {
        return Identifier.fromNamespaceAndPath("neroarcade", "pawn/stacker");
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return FLAGS;
    }

    /** Segment offsets {@code dx0,dy0,dx1,dy1,...} for a shape, before rotation. */
    static int[] shapeCells(int shape) {
        return switch (shape) {
            case SHAPE_I2 -> new int[] {1, 0};
            case SHAPE_I3 -> new int[] {-1, 0, 1, 0};
            case SHAPE_L3 -> new int[] {1, 0, 0, 1};
            default -> new int[] {1, 0, 0, 1, 1, 1};
        };
    }

    static int pack(int dx, int dy) {
        // Each offset gets 3 bits after adding 2, so dx and dy must lie in -2..5. For example
        // pack(-1, 0) = 1 | (2 << 3) = 17, and unpackDx(17) = 1 - 2 = -1, unpackDy(17) = 2 - 2 =
        // 0.
        return (dx + 2) | ((dy + 2) << 3);
    }

    static int unpackDx(int data) {
        return (data & 7) - 2;
    }

    static int unpackDy(int data) {
        return ((data >> 3) & 7) - 2;
    }

    /** First row in the middle column that isn't a solid cell. */
    static int topRow(MatchState s) {
        // Scans down the middle column only; if every cell there is solid, row 0 is returned.
        int mid = s.width() / 2;
        for (int y = 0; y < s.height(); y++) {
            if (s.cell(mid, y) != 1) return y;
        }
        return 0;
    }

    /**
     * Two passes over the entity list: the first counts this seat's segments (field 1 is the kind,
     * field 6 the seat), the second fills an array of exactly that size in list order.
     */
    private static int[] pieceSegments(MatchState s, int seat) {
        int n = 0;
        for (int i = 0; i < s.entityCount(); i++) {
            int e = s.entityIdAt(i);
            if (s.get(e, 1) == EntityKind.SEGMENT.ordinal() && s.get(e, 6) == seat) n++;
        }
        int[] out = new int[n];
        int k = 0;
        for (int i = 0; i < s.entityCount() && k < n; i++) {
            int e = s.entityIdAt(i);
            if (s.get(e, 1) == EntityKind.SEGMENT.ordinal() && s.get(e, 6) == seat) out[k++] = e;
        }
        return out;
    }

    private static boolean collides(MatchState s, int px, int py, int[] dxs, int[] dys) {
        // The pivot cell is tested as well as each offset, since the pawn itself is one block of
        // the piece.
        if (GridStep.blocked(s, px, py)) return true;
        for (int i = 0; i < dxs.length; i++) {
            if (GridStep.blocked(s, px + dxs[i], py + dys[i])) return true;
        }
        return false;
    }

    /** Move the pawn to (px,py) (wrapped) and lay the segments at their stored offsets. */
    private static void place(MatchState s, int pawn, int[] segs, int px, int py) {
        s.set(pawn, 2, s.wrapX(GridStep.centre(px)));
        s.set(pawn, 3, s.wrapY(GridStep.centre(py)));
        for (int seg : segs) {
            int data = GridStep.data(s.aux(seg));
            s.set(seg, 2, s.wrapX(GridStep.centre(px + unpackDx(data))));
            s.set(seg, 3, s.wrapY(GridStep.centre(py + unpackDy(data))));
        }
    }

    private static int[] offsetsX(MatchState s, int[] segs) {
        int[] out = new int[segs.length];
        for (int i = 0; i < segs.length; i++) out[i] = unpackDx(GridStep.data(s.aux(segs[i])));
        return out;
    }

    private static int[] offsetsY(MatchState s, int[] segs) {
        int[] out = new int[segs.length];
        for (int i = 0; i < segs.length; i++) out[i] = unpackDy(GridStep.data(s.aux(segs[i])));
        return out;
    }

    @Override
    public void spawn(ModuleContext ctx, int seat, int cellX, int cellY) {
        MatchState s = ctx.state();
        int w = s.width();

        int ty = topRow(s);
        // Seats fan out from the middle in steps of three columns, alternating sides: seat 0 gets
        // w/2, seat 1 w/2-3, seat 2 w/2+3, seat 3 w/2-6; the clamp keeps the pivot off the outer
        // columns.
        int tx = w / 2 + 3 * ((seat + 1) / 2) * (seat % 2 == 0 ? 1 : -1);
        tx = Math.max(1, Math.min(w - 2, tx));
        // The "bars" setting narrows the random range to a single upper bound of 1, so only the
        // lowest shape codes can come up.
        int shape = ctx.rng().nextInt(0, "bars".equals(ctx.props().getEnum("shapes")) ? 1 : 3);

        int id = s.spawn(EntityKind.PAWN, s.wrapX(GridStep.centre(tx)), GridStep.centre(ty), seat, 0);
        // The id is recorded even when spawning failed, so later lookups see the negative id.
        s.setPawnId(seat, id);
        if (id < 0) return;
        // Bits 0-1 of the pawn's data hold the shape; rotate keeps them and counts quarter turns
        // in bits 2-3.
        s.setAux(id, GridStep.withData(s.aux(id), shape));

        int[] cells = shapeCells(shape);
        int[] dxs = new int[cells.length / 2];
        int[] dys = new int[cells.length / 2];
        for (int i = 0; i < dxs.length; i++) {
            dxs[i] = cells[2 * i];
            dys[i] = cells[2 * i + 1];
            int seg = s.spawn(EntityKind.SEGMENT, s.wrapX(GridStep.centre(tx + dxs[i])),
                    GridStep.centre(ty + dys[i]), seat, 0);
            if (seg >= 0) s.setAux(seg, GridStep.withData(s.aux(seg), pack(dxs[i], dys[i])));
        }
        // A piece that spawns overlapping blocks still stays on the board; the seat just takes
        // top-out damage.
        if (collides(s, tx, ty, dxs, dys)) s.damageSeat(seat, TOP_OUT_DAMAGE);
    }

    @Override
    public void applyInput(ModuleContext ctx, int seat, Intent intent) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int aux = s.aux(id);
        int flags = GridStep.counter(aux);
        int hold = flags & HOLD_MASK;
        boolean dropping = (flags & DROPPING) != 0;

        int m = intent.moveX();
        // The direction code (3 right, 2 left, 0 none) is saved into the pawn's aux so the next
        // call can tell when the held direction changed.
        int code = m > 0 ? 3 : m < 0 ? 2 : 0;
        int[] segs = pieceSegments(s, seat);
        if (m == 0) {
            hold = 0;
        } else {
            if (code != GridStep.dir(aux)) hold = 0;
            // Moves happen on hold 1, then 9, 12, 15 and so on. Past 63 the count drops back to
            // 61, so it cycles 62, 63, 61 and still moves once per three inputs at 63.
            if (++hold > HOLD_MASK) hold = 61;
            if (hold == 1 || (hold > 6 && (hold - 6) % 3 == 0)) {
                int px = s.get(id, 2) >> 8;
                int py = s.get(id, 3) >> 8;
                if (!collides(s, px + m, py, offsetsX(s, segs), offsetsY(s, segs))) {
                    place(s, id, segs, px + m, py);
                }
            }
        }

        if (intent.aPressed()) rotate(s, id, segs);
        if (intent.bPressed()) dropping = true;
        // Hard drop stays set once pressed because it starts from the stored flag, while soft drop
        // is rebuilt from this input alone.
        int counter = hold | (dropping ? DROPPING : 0) | (intent.moveY() > 0 ? SOFT : 0);

        // Reread because rotate may have rewritten the pawn's aux data.
        aux = s.aux(id);
        aux = GridStep.withDir(aux, code);
        aux = GridStep.withCounter(aux, counter);
        s.setAux(id, aux);
    }

    /**
     * Each offset turns a quarter with (dx, dy) -> (-dy, dx), e.g. (1, 0) -> (0, 1). The turned
     * piece is tried in place, then one column left, then one column right; nothing is written
     * unless one fits.
     */
    private static void rotate(MatchState s, int pawn, int[] segs) {
        int px = s.get(pawn, 2) >> 8;
        int py = s.get(pawn, 3) >> 8;
        int[] dxs = new int[segs.length];
        int[] dys = new int[segs.length];
        for (int i = 0; i < segs.length; i++) {
            int data = GridStep.data(s.aux(segs[i]));
            dxs[i] = -unpackDy(data);
            dys[i] = unpackDx(data);
        }
        int nx;
        if (!collides(s, px, py, dxs, dys)) nx = px;
        else if (!collides(s, px - 1, py, dxs, dys)) nx = px - 1;
        else if (!collides(s, px + 1, py, dxs, dys)) nx = px + 1;
        else return; // no room to rotate, even with a one-cell kick

        for (int i = 0; i < segs.length; i++) {
            s.setAux(segs[i], GridStep.withData(s.aux(segs[i]), pack(dxs[i], dys[i])));
        }
        int aux = s.aux(pawn);
        int data = GridStep.data(aux);
        int rotation = ((data >> 2) + 1) & 3; // quarter turns, 0..3
        s.setAux(pawn, GridStep.withData(aux, (data & 3) | (rotation << 2)));
        place(s, pawn, segs, nx, py);
    }

    @Override
    public void tick(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int aux = s.aux(id);
        int flags = GridStep.counter(aux);
        boolean dropping = (flags & DROPPING) != 0;
        boolean soft = (flags & SOFT) != 0;

        // Fall speed in 1/256 rows per tick, with integer division: fall 1 adds 12, so a step
        // comes every 22 ticks with 8 left over; fall 5 adds 64, a step every 4 ticks.
        int acc = GridStep.acc(aux) + ctx.props().getInt("fall") * 256 / 20;
        // A drop or soft flag forces a step without using up the accumulator.
        boolean step = dropping || soft || acc >= 256;
        if (acc >= 256) acc -= 256;
        s.setAux(id, GridStep.withAcc(aux, acc));

        if (step) {
            int[] segs = pieceSegments(s, seat);
            int[] dxs = offsetsX(s, segs);
            int[] dys = offsetsY(s, segs);
            // Without a hard drop the loop moves one row and stops. With one it keeps falling
            // until blocked, and after more than height rows the piece lands where it is.
            int fallen = 0; // safety: never slide more than one board of cells in a single tick
            while (true) {
                int px = s.get(id, 2) >> 8;
                int py = s.get(id, 3) >> 8;
                if (!collides(s, px, py + 1, dxs, dys) && ++fallen <= s.height()) {
                    place(s, id, segs, px, py + 1);
                    if (!dropping) break;
                } else {
                    land(ctx, seat, id, segs, px, py, dxs, dys);
                    break;
                }
            }
        }
        // Projectiles for this seat move every tick whether or not the piece stepped.
        GridStep.moveProjectiles(s, seat);
    }

    /** Lock the piece into the static layer, score, clear full rows, and spawn the next piece. */
    private void land(ModuleContext ctx, int seat, int pawn, int[] segs, int px, int py,
                      int[] dxs, int[] dys) {
        MatchState s = ctx.state();
        // Collects the row of each block so each affected row is checked once.
        int n = dxs.length + 1;
        int[] rows = new int[n];
        rows[0] = py;
        s.setCell(px, py, (byte) 10);
        for (int i = 0; i < dxs.length; i++) {
            s.setCell(px + dxs[i], py + dys[i], (byte) 10);
            rows[i + 1] = py + dys[i];
        }
        // Sorting puts duplicate rows next to each other for skipping and handles upper rows
        // first; clearing a row only shifts rows above it, so lower rows still in the list keep
        // their index.
        Arrays.sort(rows);
        s.removeSeatBody(seat);

        int cleared = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0 && rows[i] == rows[i - 1]) continue;
            int row = GridStep.wrapCellY(s, rows[i]);
            if (row < 0 || row >= s.height()) continue;
            if (fullRow(s, row)) {
                clearRow(s, row);
                cleared++;
            }
        }
        s.addScore(seat, 1);
        // Each landing scores 1, plus row_bonus times the square of rows cleared: with the default
        // 10, two rows add 40.
        if (cleared > 0) s.addScore(seat, ctx.props().getInt("row_bonus") * cleared * cleared);
        // spawn ignores its cell arguments, so zeros are passed.
        spawn(ctx, seat, 0, 0);
    }

    /** A row is full when every cell is a landed block or solid, with at least one landed block. */
    static boolean fullRow(MatchState s, int y) {
        // A row of only solid cells is not full, so walls alone never clear.
        boolean any = false;
        for (int x = 0; x < s.width(); x++) {
            byte c = s.cell(x, y);
            if (c != 10 && c != 1) return false;
            any |= c == 10;
        }
        return any;
    }

    /** Shift the landed blocks above {@code row} down one row; solid cells stay put. */
    static void clearRow(MatchState s, int row) {
        int w = s.width();
        // Working from the cleared row upward, each non-solid cell takes a landed block from the
        // cell above, loses its own landed block when the cell above has none, and otherwise keeps
        // its value.
        for (int y = row; y >= 1; y--) {
            for (int x = 0; x < w; x++) {
                byte here = s.cell(x, y);
                if (here == 1) continue;
                byte above = s.cell(x, y - 1);
                s.setCell(x, y, above == 10 ? (byte) 10
                        : here == 10 ? (byte) 0 : here);
            }
        }
        // Row 0 has nothing above it, so any landed blocks left there are emptied.
        for (int x = 0; x < w; x++) {
            if (s.cell(x, 0) == 10) s.setCell(x, 0, (byte) 0);
        }
    }

    @Override
    public SeatInput opponentInput(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int pawn = s.pawnId(seat);
        if (pawn < 0 || !s.exists(pawn)) return SeatInput.NONE;
        int w = s.width();
        int h = s.height();
        int px = s.get(pawn, 2) >> 8;
        // The outer columns are skipped when their cell at half height is solid.
        int lo = s.cell(0, h / 2) == 1 ? 1 : 0;
        int hi = s.cell(w - 1, h / 2) == 1 ? w - 2 : w - 1;
        int top = topRow(s);

        int best = px;
        int bestDepth = -1;
        int bestDist = Integer.MAX_VALUE;
        // Picks the column whose first landed or solid cell below topRow is lowest (height h if
        // none); ties go to the column nearest the pawn, and on equal distance the leftmost.
        for (int x = lo; x <= hi; x++) {
            int depth = h; // first block in the column, else the floor
            for (int y = top; y < h; y++) {
                byte c = s.cell(x, y);
                if (c == 10 || c == 1) {
                    depth = y;
                    break;
                }
            }
            int dist = Math.abs(x - px);
            if (depth > bestDepth || (depth == bestDepth && dist < bestDist)) {
                best = x;
                bestDepth = depth;
                bestDist = dist;
            }
        }
        if (best < px) return SeatInput.of(SeatInput.LEFT, 0, 0);
        if (best > px) return SeatInput.of(SeatInput.RIGHT, 0, 0);
        // When already over the chosen column it sends the fixed input code 34.
        return SeatInput.of(34, 0, 0);
    }

    @Override
    public Object[] effectArgs(PropertyValues p) {
        // Passes fall, then row_bonus, in that order.
        return new Object[] {p.getInt("fall"), p.getInt("row_bonus")};
    }

    @Override
    public String genreTag() {
        return "stack";
    }
}
