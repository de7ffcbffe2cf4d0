package za.co.weldedor.neroarcade.runtime;

import java.util.Set;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;

/**
 * A deterministic computer-controlled seat. It reads the same {@link MatchState} a player does and
 * emits the same {@link SeatInput}.
 *
 * <p>The pawn's flags from the {@link ResolvedGame} drive the behaviour, and {@link HazardModule#lethal}
 * answers for keyed hazards. Everything is integer arithmetic with no randomness.
 *
 * <p>All spatial work uses Chebyshev distance. Wrapped axes measure the signed shortest delta; the
 * radius test uses its magnitude.
 *
 * <p>The target is a packed {@code int}: {@code target} plans it, {@code steer} turns it into input.
 * Threat always overrides the other plans. Evasions are scored by the resulting distance to the
 * threat, measured through the wrap.
 */
public final class RuntimeOpponent {

    /** Entities within this Chebyshev distance are treated as a threat. */
    public static final int THREAT_RADIUS = 3;

    /** Mode tag: no target. */
    public static final int NO_TARGET = 0;

    private static final int MODE_FLEE = 1;
    private static final int MODE_COLLECT = 2;
    private static final int MODE_HUNT = 3;
    private static final int MODE_WANDER = 4;

    private static final int NONE = -1;
    // Direction indices: up, down, left, right.
    private static final int UP = 0;
    private static final int DOWN = 1;
    private static final int LEFT = 2;
    private static final int RIGHT = 3;

    private RuntimeOpponent() {
    }

    /** Plans a target and steers toward it in one step. */
    public static SeatInput greedy(ModuleContext ctx, int seat) {
        return steer(ctx, seat, target(ctx, seat));
    }

    /**
     * Plans a target: {@code mode << 24 | y << 8 | x}. A threat within {@link #THREAT_RADIUS} emits
     * {@link #MODE_FLEE} with the chosen direction in the x byte; otherwise the nearest reachable
     * pickup, or the nearest live pawn when the pawn is lethal or fires, or wander.
     * Returns {@link #NO_TARGET} when the seat has no pawn.
     */
    public static int target(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int pawn = s.pawnId(seat);
        if (pawn < 0 || !s.exists(pawn)) {
            return NO_TARGET;
        }
        // Positions are stored scaled by 256, so the arithmetic shift drops the fraction and
        // floors toward negative infinity to give the cell.
        int px = s.get(pawn, 2) >> 8;
        int py = s.get(pawn, 3) >> 8;

        // Nearest lethal threat, by Chebyshev distance.
        int threatDx = 0;
        int threatDy = 0;
        int threatDist = Integer.MAX_VALUE;
        // Nearest pickup.
        int pickupDx = 0;
        int pickupDy = 0;
        int pickupDist = Integer.MAX_VALUE;
        for (int i = 0; i < s.entityCount(); i++) {
            int id = s.entityIdAt(i);
            int kind = s.get(id, 1);
            boolean threat;
            if (kind == EntityKind.HAZARD.ordinal()) {
                threat = lethalHazard(ctx, id);
            } else {
                // A projectile whose field 6 equals this seat is not a threat, so the pawn never
                // flees its own shots.
                threat = kind == EntityKind.PROJECTILE.ordinal() && s.get(id, 6) != seat;
            }
            boolean pickup = kind == EntityKind.PICKUP.ordinal();
            if (!threat && !pickup) continue;
            int dx = deltaX(s, px, s.get(id, 2) >> 8);
            int dy = deltaY(s, py, s.get(id, 3) >> 8);
            int d = Math.max(Math.abs(dx), Math.abs(dy));
            // Threat and pickup kinds never overlap, so the else only separates the two tallies. A
            // strict comparison keeps the earlier entity on a distance tie.
            if (threat && d < threatDist) {
                threatDist = d;
                threatDx = dx;
                threatDy = dy;
            } else if (pickup && d < pickupDist) {
                pickupDist = d;
                pickupDx = dx;
                pickupDy = dy;
            }
        }

        // The radius is inclusive, and this branch returns before any pickup or hunt plan is
        // considered.
        if (threatDist <= THREAT_RADIUS) {
            int best = NONE;
            // Starting below any real distance guarantees the first unblocked direction is taken.
            int bestDist = -1;
            int bestFree = -1;
            for (int dir = 0; dir <= 3; dir++) {
                if (blocked(s, px + dx(dir), py + dy(dir))) continue;
                // Subtracting the step gives the threat delta after moving. Re-wrapping measures a
                // step across the seam the short way, e.g. side 10, delta 5 after a step left
                // becomes 6, which folds to -4.
                int ndx = wrapDelta(threatDx - dx(dir), s.width(), s.wrapsX());
                int ndy = wrapDelta(threatDy - dy(dir), s.height(), s.wrapsY());
                int dist = Math.max(Math.abs(ndx), Math.abs(ndy));
                int free = freeRun(s, px, py, dir);
                // Equal distances prefer the longer open corridor. Full ties keep the lowest
                // index, so UP wins.
                if (dist > bestDist || (dist == bestDist && free > bestFree)) {
                    best = dir;
                    bestDist = dist;
                    bestFree = free;
                }
            }
            // Boxed in: best stays NONE, which packs to 0xFF and steers as no move.
            return pack(MODE_FLEE, best, 0);
        }
        // A pickup is planned only if a first step toward it is open. Otherwise planning falls
        // through to hunt or wander.
        if (pickupDist != Integer.MAX_VALUE && toward(s, px, py, pickupDx, pickupDy) != NONE) {
            // pack keeps only 8 bits per axis, so target coordinates must lie in 0..255. cellX and
            // cellY fold wrapped axes into the board first.
            return pack(MODE_COLLECT, cellX(s, px + pickupDx), cellY(s, py + pickupDy));
        }
        // With no resolved game there are no pawn flags, so the pawn never hunts.
        Set<ModuleFlag> pawnFlags = ctx.game() == null
                ? Set.of()
                : ctx.game().flags(ModuleType.PAWN);
        if (pawnFlags.contains(ModuleFlag.LETHAL_TO_PAWNS) || pawnFlags.contains(ModuleFlag.FIRES)) {
            // Hunt the nearest other live pawn: reachable by a move toward it, or already on a shared axis.
            int huntDx = 0;
            int huntDy = 0;
            int huntDist = Integer.MAX_VALUE;
            for (int other = 0; other < s.seatCount(); other++) {
                int id = s.pawnId(other);
                if (other == seat || !s.seatAlive(other) || id < 0 || !s.exists(id)) continue;
                int dx = deltaX(s, px, s.get(id, 2) >> 8);
                int dy = deltaY(s, py, s.get(id, 3) >> 8);
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                if (d < huntDist) {
                    huntDist = d;
                    huntDx = dx;
                    huntDy = dy;
                }
            }
            if (huntDist != Integer.MAX_VALUE) {
                boolean aligned = huntDx == 0 || huntDy == 0;
                // An aligned pawn hunts even when both steps are blocked, because steer then fires
                // along the axis.
                if (toward(s, px, py, huntDx, huntDy) != NONE || aligned) {
                    return pack(MODE_HUNT, cellX(s, px + huntDx), cellY(s, py + huntDy));
                }
            }
        }
        return pack(MODE_WANDER, 0, 0);
    }

    /** Packs a mode and a target cell into one {@code int}; each coordinate keeps its low 8 bits. */
    private static int pack(int mode, int x, int y) {
        // Modes are 1 to 4, so the mode fits in the top byte and the unsigned shift in steer reads
        // it back intact.
        return (mode << 24) | ((y & 0xFF) << 8) | (x & 0xFF);
    }

    private static int cellX(MatchState s, int x) {
        // floorMod keeps negatives in range, e.g. x = -1 on width 16 gives 15.
        return s.wrapsX() ? Math.floorMod(x, s.width()) : x;
    }

    private static int cellY(MatchState s, int y) {
        return s.wrapsY() ? Math.floorMod(y, s.height()) : y;
    }

    private static boolean lethalHazard(ModuleContext ctx, int id) {
        MatchState s = ctx.state();
        ResolvedGame game = ctx.game();
        int tag = s.tag(id);
        // Tags at or beyond the hazard list fall back to the flag bit below.
        if (game != null && tag < game.hazards().size()) {
            HazardModule hazard = game.hazards().get(tag);
            return hazard.lethal(game.hazardProps().get(tag));
        }
        // Without a resolved hazard module, fall back to the entity's lethal flag bit.
        return (s.get(id, 8) & 4) != 0;
    }

    /**
     * Turns a packed target into input. Flee moves in the planned direction while pressing A;
     * collect and hunt move toward the target cell, with hunt pressing A once aligned on an axis.
     * Otherwise the pawn drifts toward the board centre, avoiding reversing an auto-moving pawn,
     * and falls back to the direction with the longest free run.
     */
    public static SeatInput steer(ModuleContext ctx, int seat, int target) {
        MatchState s = ctx.state();
        int pawn = s.pawnId(seat);
        int mode = target >>> 24;
        if (pawn < 0 || !s.exists(pawn) || mode == NO_TARGET) return SeatInput.NONE;
        int px = s.get(pawn, 2) >> 8;
        int py = s.get(pawn, 3) >> 8;
        int tx = target & 0xFF;
        int ty = (target >> 8) & 0xFF;
        switch (mode) {
            case MODE_FLEE -> {
                // The 0xFF sentinel from a boxed-in flee maps back to no direction, but A is still
                // pressed.
                return input(tx == 0xFF ? NONE : tx, true);
            }
            case MODE_COLLECT, MODE_HUNT -> {
                // The delta is recomputed from the pawn each call, so a wrapped target is reached
                // the short way around.
                int tdx = deltaX(s, px, tx);
                int tdy = deltaY(s, py, ty);
                boolean hunt = mode == MODE_HUNT;
                if (tdx == 0 && tdy == 0) return input(NONE, hunt); // arrived: fire when hunting, else park
                int dir = toward(s, px, py, tdx, tdy);
                boolean aligned = hunt && (tdx == 0 || tdy == 0);
                // When no step is open and the pawn is not aligned, control leaves the switch and
                // the wander logic below runs.
                if (dir != NONE || aligned) return input(dir, aligned);
            }
            default -> {
            }
        }
        boolean autoMove = ctx.game() != null
                && ctx.game().flags(ModuleType.PAWN).contains(ModuleFlag.AUTO_MOVE);
        int vx = s.get(pawn, 4);
        int vy = s.get(pawn, 5);
        // Horizontal velocity takes precedence when both components are non-zero.
        int travel = vx > 0 ? RIGHT : vx < 0 ? LEFT : vy > 0 ? DOWN : vy < 0 ? UP : NONE;
        int dir;
        // The centre cell is side/2, e.g. width 20 gives column 10.
        int cdx = deltaX(s, px, s.width() / 2);
        int cdy = deltaY(s, py, s.height() / 2);
        // Within one cell of the centre, a free pawn stops and an auto-moving pawn keeps its
        // current heading.
        if (Math.max(Math.abs(cdx), Math.abs(cdy)) > 1) {
            dir = toward(s, px, py, cdx, cdy);
        } else if (autoMove) {
            dir = travel;
        } else {
            return SeatInput.NONE;
        }
        // Reversing an auto-moving pawn is replaced by a side turn, counter-clockwise first. For
        // example, travelling RIGHT turns UP before DOWN.
        if (autoMove && travel != NONE && dir == reverse(travel)) {
            int ccw = ccw(travel);
            int cw = reverse(ccw);
            if (!blocked(s, px + dx(ccw), py + dy(ccw))) dir = ccw;
            else if (!blocked(s, px + dx(cw), py + dy(cw))) dir = cw;
        }
        // The last resort is the longest open run. When every side is blocked this yields NONE,
        // which sends no direction.
        if (dir == NONE || blocked(s, px + dx(dir), py + dy(dir))) dir = mostFree(s, px, py);
        return input(dir, false);
    }

    /**
     * The unblocked move that closes the larger delta first, else the other axis; {@link #NONE} if
     * neither works. On a wrapped axis the delta is the signed shortest way around.
     */
    private static int toward(MatchState s, int px, int py, int tdx, int tdy) {
        int xDir = tdx > 0 ? RIGHT : tdx < 0 ? LEFT : NONE;
        int yDir = tdy > 0 ? DOWN : tdy < 0 ? UP : NONE;
        // Ties favour the x axis, e.g. tdx = 3, tdy = -3 tries RIGHT before UP.
        int first = Math.abs(tdx) >= Math.abs(tdy) ? xDir : yDir;
        int second = first == xDir ? yDir : xDir;
        if (first != NONE && !blocked(s, px + dx(first), py + dy(first))) return first;
        if (second != NONE && !blocked(s, px + dx(second), py + dy(second))) return second;
        return NONE;
    }

    private static int mostFree(MatchState s, int px, int py) {
        int best = NONE;
        int bestFree = 0; // a direction with no free cell is never chosen
        for (int dir = 0; dir <= 3; dir++) {
            int free = freeRun(s, px, py, dir);
            if (free > bestFree) {
                best = dir;
                bestFree = free;
            }
        }
        return best; // NONE = boxed in on every side
    }

    /** Counts free cells from the pawn in one direction, capped at the larger board side. */
    private static int freeRun(MatchState s, int px, int py, int dir) {
        // The cap ends the scan on a wrapped row or column with no blocking cell.
        int max = Math.max(s.width(), s.height());
        int n = 0;
        int x = px;
        int y = py;
        for (; n < max; n++) {
            x += dx(dir);
            y += dy(dir);
            if (blocked(s, x, y)) break;
        }
        return n;
    }

    /** A cell blocks pathing if its cell type blocks, its cell value is 2, or a solid entity stands on it. */
    private static boolean blocked(MatchState s, int cx, int cy) {
        byte cell = s.cell(cx, cy);
        return Cell.blocks(cell) || cell == 2 || s.solidAt(cx, cy);
    }

    /**
     * Signed shortest delta {@code to - from} on an axis.
     * Unwrapped axes return the raw difference. A wrapped axis folds into {@code (-side/2, side/2]}
     * by positive modulo.
     */
    private static int deltaX(MatchState s, int from, int to) {
        return wrapDelta(to - from, s.width(), s.wrapsX());
    }

    private static int deltaY(MatchState s, int from, int to) {
        return wrapDelta(to - from, s.height(), s.wrapsY());
    }

    private static int wrapDelta(int d, int side, boolean wraps) {
        if (!wraps) return d;
        d = Math.floorMod(d, side);
        // Example with side 10: d = 7 becomes -3, d = 5 stays 5 and d = -6 becomes 4. The exact
        // half goes positive.
        return d > side / 2 ? d - side : d;
    }

    private static int dx(int dir) {
        return dir == LEFT ? -1 : dir == RIGHT ? 1 : 0;
    }

    private static int dy(int dir) {
        return dir == UP ? -1 : dir == DOWN ? 1 : 0;
    }

    private static int reverse(int dir) {
        return switch (dir) {
            case UP -> DOWN;
            case DOWN -> UP;
            case LEFT -> RIGHT;
            case RIGHT -> LEFT;
            default -> NONE;
        };
    }

    /** The counter-clockwise neighbour of a direction on screen. */
    private static int ccw(int dir) {
        return switch (dir) {
            case UP -> LEFT;
            case LEFT -> DOWN;
            case DOWN -> RIGHT;
            case RIGHT -> UP;
            default -> NONE;
        };
    }

    private static SeatInput input(int dir, boolean pressA) {
        int buttons = switch (dir) {
            case UP -> SeatInput.UP;
            case DOWN -> SeatInput.DOWN;
            case LEFT -> SeatInput.LEFT;
            case RIGHT -> SeatInput.RIGHT;
            default -> 0;
        };
        return SeatInput.of(buttons | (pressA ? SeatInput.A : 0), 0, 0);
    }
}
