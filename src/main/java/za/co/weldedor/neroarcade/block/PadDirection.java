package za.co.weldedor.neroarcade.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * Which way the cabinet's D-pad is pushed, as shown on the block model.
 *
 * <p>A vertical press wins over a horizontal one; opposing presses
 * cancel, and with nothing left the pad shows {@link #NONE}.
 */
public enum PadDirection implements StringRepresentable {
    NONE, N, S, E, W;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The direction a seated player is pressing, quantized for the block
     * model.
     *
     * @param input the seat rider's held presses
     * @return the pad direction
     */
    public static PadDirection of(SeatInput input) {
        // input bits: 1 up, 2 down, 4 left, 8 right
        boolean up = input.has(1);
        boolean down = input.has(2);
        boolean left = input.has(4);
        boolean right = input.has(8);
        if (up != down) {
            return up ? N : S;
        }
        if (left != right) {
            return right ? E : W;
        }
        return NONE;
    }
}
