package za.co.weldedor.neroarcade.runtime;

/**
 * Arena tile codes: 0 floor, 1 wall, 2 void, 3 open exit, 4 locked exit, 5 strip floor,
 * 6..9 the goal of seat 0..3, 10 landed block.
 */
public final class Cell {
    private static final int GOAL = 6;

    private Cell() {
    }

    /** Walls, locked exits and landed blocks stop movement. */
    public static boolean blocks(byte cell) {
        return cell == 1 || cell == 4 || cell == 10;
    }

    /** The seat whose goal this tile is, or -1. */
    public static int goalSeat(byte cell) {
        return cell >= GOAL && cell < GOAL + 4 ? cell - GOAL : -1;
    }

    public static byte goal(int seat) {
        return (byte) (GOAL + (seat & 3));
    }
}
