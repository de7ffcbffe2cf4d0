package za.co.weldedor.neroarcade.module.hook;

/**
 * One seat's interpreted intent for this tick: a 4-way move vector plus, separately, an
 * {@code aim} vector and the two buttons.
 *
 * <p>{@code a}/{@code b} are the held states; {@code aPressed}/{@code bPressed} are the
 * press edges.</p>
 */
public record Intent(int moveX, int moveY, int aimX, int aimY,
                     boolean a, boolean b, boolean aPressed, boolean bPressed) {

    public static final Intent NONE = new Intent(0, 0, 0, 0, false, false, false, false);

    public Intent {
        moveX = Integer.signum(moveX);
        moveY = Integer.signum(moveY);
        // aim is clamped, not normalized, to ±127
        aimX = Math.max(-127, Math.min(127, aimX));
        aimY = Math.max(-127, Math.min(127, aimY));
    }
}
