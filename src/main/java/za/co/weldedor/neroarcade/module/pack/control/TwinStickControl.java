package za.co.weldedor.neroarcade.module.pack.control;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ControlModule;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The twin-stick control scheme: a movement stick, plus an aim stick —
 * {@code mx, my} drives the body and {@code aimX, aimY} points the weapon.
 *
 * <h2>Property: {@code aim}</h2>
 * <ul>
 *   <li>{@code eight_way} (<b>default</b>) — each aim axis is snapped to
 *       {@code -127}, {@code 0} or {@code 127}, giving eight directions.
 *   <li>{@code free} — passed through, clamped to {@code [-127, 127]}.
 * </ul>
 *
 * <p>{@link #interpret} does not depend on the seat: identical inputs give
 * identical intents.
 */
public final class TwinStickControl implements ControlModule {
    /** The singleton instance registered with {@link ControlPack}. */
    public static final TwinStickControl INSTANCE = new TwinStickControl();

    /** {@code neroarcade:control/twin_stick}. */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "control/twin_stick");

    /** The aim stick snaps to eight directions. */
    public static final String EIGHT_WAY = "eight_way";

    /** The aim stick is passed through, clamped. */
    public static final String FREE = "free";

    private static final List<PropertySpec> PROPERTIES =
            List.of(PropertySpec.enumeration("aim", EIGHT_WAY, EIGHT_WAY, FREE));

    /**
     * Declares that this part reads the aim axes, unlike the other control parts, which leave them
     * at 0.
     */
    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.NEEDS_AIM);

    private TwinStickControl() { }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return FLAGS;
    }

    @Override
    public Intent interpret(ModuleContext ctx, int seat, SeatInput now, SeatInput previous) {
        // Button bits: 8 right, 4 left, 2 down, 1 up, 16 A, 32 B.
        int mx = (now.has(SeatInput.RIGHT) ? 1 : 0) - (now.has(SeatInput.LEFT) ? 1 : 0);
        // Opposite directions cancel to 0. There is no tie-break between axes, so movement always
        // allows diagonals, which matches the eight-way legend.
        int my = (now.has(SeatInput.DOWN) ? 1 : 0) - (now.has(SeatInput.UP) ? 1 : 0);
        // Any aim value other than "free" takes the eight-way path.
        boolean free = FREE.equals(ctx.props().getEnum("aim"));
        // Free aim skips the dead band, so small values such as 5 pass through unchanged rather
        // than reading as 0.
        int ax = free ? clamp(now.aimX()) : quantise(now.aimX());
        int ay = free ? clamp(now.aimY()) : quantise(now.aimY());
        boolean a = now.has(SeatInput.A);
        boolean b = now.has(SeatInput.B);
        return new Intent(mx, my, ax, ay, a, b, a && !previous.has(SeatInput.A), b && !previous.has(SeatInput.B));
    }

    /** A dead band around {@code 0}: a stick near rest reports nothing. */
    public static final int DEAD_ZONE = 32;

    /** Full deflection of an aim axis. */
    public static final int FULL = 127;

    /**
     * Keeps a free-aim value inside {@code [-127, 127]}.
     */
    static int clamp(int value) {
        // Values past full deflection are pinned, so -128 becomes -127 and 300 becomes 127. This
        // keeps the range symmetric.
        return Math.max(-FULL, Math.min(FULL, value));
    }

    /**
     * Snaps an aim axis to {@code -127}, {@code 0}, or {@code 127}: values
     * inside the {@link #DEAD_ZONE} read as {@code 0}, the rest as full
     * deflection in their direction.
     */
    static int quantise(int value) {
        // The bounds are strict, so the band is -31..31. Examples: 31 gives 0, 32 gives 127, and
        // -40 gives -127.
        if (value > -DEAD_ZONE && value < DEAD_ZONE) {
            return 0;
        }
        return value > 0 ? FULL : -FULL;
    }

    @Override
    public List<String> legend(PropertyValues props) {
        return List.of("neroarcade.legend.move_8way", "neroarcade.legend.aim_stick");
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {Component.translatable(
                langKey() + (FREE.equals(props.getEnum("aim")) ? ".aim_free" : ".aim_8"))};
    }
}
