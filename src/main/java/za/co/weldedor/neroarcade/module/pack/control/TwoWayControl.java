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
 * The two-way control scheme: movement along a single axis.
 *
 * <h2>Property: {@code axis}</h2>
 * <ul>
 *   <li>{@code horizontal} (<b>default</b>) — {@code mx} carries the intent:
 *       {@code mx = right - left}.
 *   <li>{@code vertical} — {@code my} carries it, with {@code -1} up.
 * </ul>
 *
 * <p>The part sets only the one axis; the other stays {@code 0}.
 *
 * <p>{@link #interpret} does not depend on the seat: identical inputs give
 * identical intents.
 */
public final class TwoWayControl implements ControlModule {
    /** The singleton instance registered with {@link ControlPack}. */
    public static final TwoWayControl INSTANCE = new TwoWayControl();

    /** {@code neroarcade:control/two_way}. */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "control/two_way");

    /** {@code mx} carries the intent, {@code right - left}. */
    public static final String HORIZONTAL = "horizontal";

    /** {@code my} carries it, with {@code -1} up. */
    public static final String VERTICAL = "vertical";

    private static final List<PropertySpec> PROPERTIES =
            List.of(PropertySpec.enumeration("axis", HORIZONTAL, HORIZONTAL, VERTICAL));

    /** Movement lives along <em>one</em> axis. */
    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.ONE_AXIS);

    private TwoWayControl() { }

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
        int mx = 0;
        int my = 0;
        // Any axis value other than "vertical" falls through to horizontal.
        if (VERTICAL.equals(ctx.props().getEnum("axis"))) {
            // Up alone gives -1 and down alone gives 1. Holding both cancels to 0. Left and right
            // are ignored in this mode.
            my = (now.has(SeatInput.DOWN) ? 1 : 0) - (now.has(SeatInput.UP) ? 1 : 0);
        } else {
            // Up and down are ignored here, so my stays 0 even when they are held.
            mx = (now.has(SeatInput.RIGHT) ? 1 : 0) - (now.has(SeatInput.LEFT) ? 1 : 0);
        }
        boolean a = now.has(SeatInput.A);
        boolean b = now.has(SeatInput.B);
        // The aim axes are always 0. The last two fields are true only on the tick A or B goes
        // down.
        return new Intent(mx, my, 0, 0, a, b, a && !previous.has(SeatInput.A), b && !previous.has(SeatInput.B));
    }

    @Override
    public List<String> legend(PropertyValues props) {
        return List.of(
                VERTICAL.equals(props.getEnum("axis")) ? "neroarcade.legend.move_2way_v" : "neroarcade.legend.move_2way_h");
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {Component.translatable(
                langKey() + (VERTICAL.equals(props.getEnum("axis")) ? ".dirs_v" : ".dirs_h"))};
    }
}
