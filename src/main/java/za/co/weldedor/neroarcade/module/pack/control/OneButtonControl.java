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
 * The one-button control scheme: a button that taps or holds.
 *
 * <p>The stick is inert, so the part carries the {@link ModuleFlag#ONE_AXIS}
 * and {@link ModuleFlag#BUTTONS_ONLY} flags.
 *
 * <h2>Property: {@code hold}</h2>
 * <ul>
 *   <li>{@code false} (<b>default</b>) — <b>tap</b>. The button fields of the
 *       intent report only the rising edge of {@code A} and {@code B}.
 *   <li>{@code true} — <b>hold</b>. The button fields report the held state of
 *       {@code A} and {@code B}.
 * </ul>
 * The pressed-edge fields report rising edges in either mode.
 *
 * <p>{@link #interpret} does not depend on the seat: identical inputs give
 * identical intents.
 */
public final class OneButtonControl implements ControlModule {
    /** The singleton instance registered with {@link ControlPack}. */
    public static final OneButtonControl INSTANCE = new OneButtonControl();

    /** {@code neroarcade:control/one_button}. */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "control/one_button");

    private static final List<PropertySpec> PROPERTIES = List.of(PropertySpec.bool("hold", false));

    /**
     * Callers can read these flags to learn that this part produces no stick movement.
     */
    private static final Set<ModuleFlag> FLAGS = Set.of(
            ModuleFlag.ONE_AXIS,
            ModuleFlag.BUTTONS_ONLY);

    private OneButtonControl() { }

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
        // Button bits: 16 A, 32 B.
        boolean heldA = now.has(SeatInput.A);
        boolean heldB = now.has(SeatInput.B);
        // A press is reported only on the tick the button goes down. A button held across ticks
        // reports false from then on.
        boolean aPressed = heldA && !previous.has(SeatInput.A);
        boolean bPressed = heldB && !previous.has(SeatInput.B);
        // This setting chooses only the two button fields. The pressed-edge fields are always
        // edges, whatever it is set to.
        boolean hold = ctx.props().getBool("hold");
        // Both stick axes and both aim axes are always 0, which is what the ONE_AXIS and
        // BUTTONS_ONLY flags declare.
        return new Intent(0, 0, 0, 0,
                hold ? heldA : aPressed,
                hold ? heldB : bPressed,
                aPressed, bPressed);
    }

    @Override
    public List<String> legend(PropertyValues props) {
        return List.of("neroarcade.legend.one_button");
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {Component.translatable(
                langKey() + (props.getBool("hold") ? ".held" : ".tap"))};
    }
}
