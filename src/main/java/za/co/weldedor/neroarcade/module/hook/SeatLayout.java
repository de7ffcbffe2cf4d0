/*
 * Describes how seats view the board, with four parallel arrays holding each seat's viewport
 * rectangle, indexed by seat. The compact constructor copies the arrays, and equality compares
 * their contents rather than their identity.
 */
package za.co.weldedor.neroarcade.module.hook;

import java.util.Arrays;

/**
 * One viewport per seat (x, y, width, height), and whether the seats share one board.
 */
public record SeatLayout(int seats, boolean sharedBoard, int[] viewportX, int[] viewportY,
                         int[] viewportW, int[] viewportH) {

    public SeatLayout {
        viewportX = viewportX.clone();
        viewportY = viewportY.clone();
        viewportW = viewportW.clone();
        viewportH = viewportH.clone();
    }

    /** The shared-board layout: every seat views the whole board from the origin. */
    public static SeatLayout shared(int seats, int width, int height) {
        // One zero array serves as both viewportX and viewportY; the constructor clones each
        // separately, so the stored arrays are not shared.
        int[] zero = new int[seats];
        int[] w = new int[seats];
        int[] h = new int[seats];
        Arrays.fill(w, width);
        Arrays.fill(h, height);
        return new SeatLayout(seats, true, zero, zero, w, h);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeatLayout that && seats == that.seats && sharedBoard == that.sharedBoard
                && Arrays.equals(viewportX, that.viewportX)
                && Arrays.equals(viewportY, that.viewportY)
                && Arrays.equals(viewportW, that.viewportW)
                && Arrays.equals(viewportH, that.viewportH);
    }

    @Override
    public int hashCode() {
        // Only viewportW of the four arrays feeds the hash, which still keeps hashes equal for
        // layouts that equals accepts, since equal arrays hash alike.
        return 31 * (31 * seats + (sharedBoard ? 1 : 0)) + Arrays.hashCode(viewportW);
    }

    @Override
    public String toString() {
        // The viewport arrays are left out of the text.
        return "SeatLayout[seats=" + seats + ", shared=" + sharedBoard + "]";
    }
}
