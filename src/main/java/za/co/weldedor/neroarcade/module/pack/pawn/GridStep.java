package za.co.weldedor.neroarcade.module.pack.pawn;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.Cell;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.SeatState;

/**
 * Shared sub-cell stepping for the pawn modules: resolve movement against
 * the backdrop with 8.8 sub-positions and {@code solidAt} blockers, and
 * wrap edges per the active topology. The aux field bit-packs the
 * pawn's grid state:
 *
 * <pre>
 *  bits 0-1   unused
 *  bits 2-9   acc        (accumulator, 0..255)
 *  bits 10-11 dir        (0 up, 1 down, 2 left, 3 right)
 *  bits 12-19 counter
 *  bits 20-27 data
 * </pre>
 */
final class GridStep {

    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    /** Velocity (8.8) = speed * 64. */
    static final int UNITS_PER_SPEED = 64;

    /** Largest sub-step in sub-units (half a cell of 256). */
    private static final int SUB_STEP = 128;

    private GridStep() {}

    static int acc(int aux) { return (aux >>> 2) & 0xFF; }

    static int withAcc(int aux, int value) {
        return (aux & ~0x3FC) | ((value & 0xFF) << 2);
    }

    static int dir(int aux) { return (aux >>> 10) & 0b11; }

    static int withDir(int aux, int value) {
        return (aux & ~0b1100_0000_0000) | ((value & 0b11) << 10);
    }

    static int counter(int aux) { return (aux >>> 12) & 0xFF; }

    static int withCounter(int aux, int value) {
        return (aux & ~0xFF000) | ((value & 0xFF) << 12);
    }

    static int data(int aux) { return (aux >>> 20) & 0xFF; }

    static int withData(int aux, int value) {
        // 0xF00F_FFFF clears bits 20-27 only. Any change to the layout must update every mask here
        // together.
        return (aux & 0xF00F_FFFF) | ((value & 0xFF) << 20);
    }

    static int dx(int dir) { return dir == LEFT ? -1 : dir == RIGHT ? 1 : 0; }

    static int dy(int dir) { return dir == UP ? -1 : dir == DOWN ? 1 : 0; }

    /**
     * UP/DOWN (0/1) and LEFT/RIGHT (2/3) differ only in bit 0, so flipping it reverses the
     * direction. This depends on the numbering above.
     */
    static int reverse(int dir) { return dir ^ 1; }

    /** Quarter-turn rotation CCW:
     *  UP -> LEFT -> DOWN -> RIGHT -> UP (screen coordinates, y down). */
    static int ccw(int dir) {
        return switch (dir) {
            case UP -> LEFT;
            case LEFT -> DOWN;
            case DOWN -> RIGHT;
            default -> UP;
        };
    }

    /** Quarter-turn rotation CW: UP -> RIGHT -> DOWN -> LEFT -> UP. */
    static int cw(int dir) {
        return switch (dir) {
            case UP -> RIGHT;
            case RIGHT -> DOWN;
            case DOWN -> LEFT;
            default -> UP;
        };
    }

    static boolean horizontal(int dir) { return dir == LEFT || dir == RIGHT; }

    /** World coordinate of a cell's centre. */
    static int centre(int cell) { return cell * 256 + 128; }

    static int wrapCellX(MatchState state, int cx) {
        // floorMod keeps negative cells in range: with width 10, cell -1 becomes 9.
        return state.wrapsX() ? Math.floorMod(cx, state.width()) : cx;
    }

    static int wrapCellY(MatchState state, int cy) {
        return state.wrapsY() ? Math.floorMod(cy, state.height()) : cy;
    }

    /** True when the step into (cx, cy) is impassable (wall or solid). */
    static boolean blocked(MatchState state, int cx, int cy) {
        return Cell.blocks(state.cell(cx, cy)) || state.solidAt(cx, cy);
    }

    /** Whether the active CONTROL module is flagged buttons-only. */
    static boolean buttonsOnly(ModuleContext ctx) {
        // With no game set, this is false.
        return ctx.game() != null
                && ctx.game().flags(ModuleType.CONTROL).contains(ModuleFlag.BUTTONS_ONLY);
    }

    /** The seat's effective speed: base, +2 with status bit 1 set, 0 with
     *  status bit 4 set. */
    static int speed(MatchState state, int seat, int base) {
        int speed = base;
        if ((state.statusFlags(seat) & SeatState.SPEED) != 0) speed += 2;
        // This runs after the boost check, so a stun overrides the +2.
        if ((state.statusFlags(seat) & SeatState.STUN) != 0) speed = 0;
        return speed;
    }

    /** Input along the requested axis, falling back to the other axis when
     *  that one is idle. */
    static int oneAxis(Intent intent, boolean axisIsX) {
        if (axisIsX) {
            return intent.moveX() != 0 ? intent.moveX() : intent.moveY();
        }
        return intent.moveY() != 0 ? intent.moveY() : intent.moveX();
    }

    /**
     * Move the pawn one axis of one tick's velocity, resolving collisions
     * in sub-steps with the 8.8 remainder kept sub-cell. {@code horizontal}
     * moves along x (the other axis fixed); otherwise along y.
     *
     * @return the new position along the moved axis
     */
    static int move(MatchState state, int x, int y, int v, boolean horizontal) {
        int sign = Integer.signum(v);
        int remaining = Math.abs(v);
        int pos = horizontal ? x : y;
        while (remaining > 0) {
            int step = Math.min(SUB_STEP, remaining);
            int raw = pos + sign * step;
            int next = horizontal ? state.wrapX(raw) : state.wrapY(raw);
            int cx = (horizontal ? next : x) >> 8;
            int cy = (horizontal ? y : next) >> 8;
            // A sub-step of at most 128 (half a cell) crosses at most one cell boundary, so no
            // cell can be skipped. For example, v = -300 moves in steps of 128, 128 and 44.
            boolean entering = (next >> 8) != (pos >> 8);
            // Walls block every sub-step, but solids block only when entering a new cell, so a
            // pawn already overlapping a solid can still move out. On a block the rest of this
            // tick's motion is dropped.
            if (Cell.blocks(state.cell(cx, cy)) || (entering && state.solidAt(cx, cy))) {
                break;
            }
            pos = next;
            remaining -= step;
        }
        return pos;
    }

    /** Damages the seat when its pawn stands on a void cell. Returns true
     *  when the seat has no live pawn afterwards. */
    static boolean voidCheck(MatchState state, int seat) {
        int id = state.pawnId(seat);
        if (id < 0 || !state.exists(id)) return true;
        if (state.cell(state.get(id, 2) >> 8,
                state.get(id, 3) >> 8) == 2) {
            state.damageSeat(seat, 1);
        }
        // The pawn id is read again because damage may have removed the pawn.
        return state.pawnId(seat) < 0; // the void may have killed it
    }

    /**
     * Advance the seat's projectiles with sub-cell positioning - no void or
     * solid checks; they are removed on hitting a wall.
     */
    static void moveProjectiles(MatchState state, int seat) {
        state.forEach(EntityKind.PROJECTILE, id -> {
            // Field 6 must equal the seat, so only this seat's projectiles move.
            if (state.get(id, 6) != seat) return;
            int x = state.wrapX(state.get(id, 2) + state.get(id, 4));
            int y = state.wrapY(state.get(id, 3) + state.get(id, 5));
            // Only the destination cell is tested. The move is not split into sub-steps.
            if (Cell.blocks(state.cell(x >> 8, y >> 8))) {
                state.remove(id);
                return;
            }
            state.set(id, 2, x);
            state.set(id, 3, y);
        });
    }
}
