package za.co.weldedor.neroarcade.runtime;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One seat's input for a frame, packed into an {@code int}.
 *
 * <p>Layout: buttons in bits 0-6, aimX <em>signed</em> in bits 8-15, aimY signed in bits 16-23.
 * Bit 7 and the bits above 23 are cleared on construction. Aim components are clamped to
 * -127..127, so -128 never appears.
 */
public record SeatInput(int packed) {
    public static final int UP = 1 << 0;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int A = 1 << 4;
    public static final int B = 1 << 5;
    /** The start button. */
    public static final int START = 1 << 6;

    public static final SeatInput NONE = new SeatInput(0);

    public static final StreamCodec<ByteBuf, SeatInput> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(SeatInput::new, SeatInput::packed);

    public SeatInput {
        // Keep button bits 0-6 and the two aim bytes; clear bit 7 and everything above bit 23.
        packed &= 0xFFFF7F;
        // -128 on either aim component is out of range; re-pack clamps it to -127.
        int ax = (byte) (packed >> 8);
        int ay = (byte) (packed >> 16);
        if (ax == -128 || ay == -128) {
            packed = of(packed & 0xFF, ax, ay).packed;
        }
    }

    /** Builds an input from button bits, with each aim component clamped to ±127. */
    public static SeatInput of(int buttons, int aimX, int aimY) {
        aimX = Math.max(-127, Math.min(127, aimX));
        aimY = Math.max(-127, Math.min(127, aimY));
        return new SeatInput((buttons & 0x7F) | ((aimX & 0xFF) << 8) | ((aimY & 0xFF) << 16));
    }

    public boolean has(int button) {
        return (packed & button) != 0;
    }

    public int buttons() {
        return packed & 0xFF;
    }

    /** Sign-extended aim, -127..127. */
    public int aimX() {
        return (byte) (packed >> 8);
    }

    public int aimY() {
        return (byte) (packed >> 16);
    }
}
