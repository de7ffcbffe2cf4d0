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
    /**
     * Declaration order fixes the ordinals. Renaming a constant changes its serialized name.
     */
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
        boolean up = input.has(SeatInput.UP);
        boolean down = input.has(SeatInput.DOWN);
        boolean left = input.has(SeatInput.LEFT);
        boolean right = input.has(SeatInput.RIGHT);
        // Up and down held together cancel and fall through to the horizontal check. For example,
        // up + down + right gives E.
        if (up != down) {
            return up ? N : S;
        }
        if (left != right) {
            return right ? E : W;
        }
        // Reached when nothing is held or both axes cancel, such as all four held at once.
        return NONE;
    }
}
