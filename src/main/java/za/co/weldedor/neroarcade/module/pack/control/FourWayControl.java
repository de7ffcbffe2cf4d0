package za.co.weldedor.neroarcade.module.pack.control;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ControlModule;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The four-way control scheme: an orthogonal stick, optionally with diagonals.
 *
 * <h2>Property: {@code diagonals}</h2>
 * Off (the default) the stick is orthogonal: when both axes are held, the
 * vertical axis wins only if it was newly pressed this tick and the horizontal
 * one was not; otherwise the horizontal axis wins. On, both axes take effect
 * at once.
 *
 * <p>{@link #interpret} does not depend on the seat: identical inputs give
 * identical intents.
 */
public final class FourWayControl implements ControlModule {
    /** The singleton instance. */
    public static final FourWayControl INSTANCE = new FourWayControl();

    private static final List<PropertySpec> PROPERTIES =
            List.of(PropertySpec.bool("diagonals", false));

    private FourWayControl() { }

    @Override
    public Identifier id() {
        // This part reuses the default control id instead of a path of its own under control/.
        return ModuleDefaults.CONTROL;
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return Set.of();
    }

    @Override
    public Intent interpret(ModuleContext ctx, int seat, SeatInput now, SeatInput previous) {
        // Button bits: 8 right, 4 left, 2 down, 1 up, 16 A, 32 B.
        int mx = (now.has(SeatInput.RIGHT) ? 1 : 0) - (now.has(SeatInput.LEFT) ? 1 : 0);
        int my = (now.has(SeatInput.DOWN) ? 1 : 0) - (now.has(SeatInput.UP) ? 1 : 0);
        // Opposite directions held together already cancel to 0, so this tie-break runs only on a
        // true diagonal. 0xc masks the right and left bits (8 | 4) and 3 the down and up bits (2 |
        // 1). For example, with right held last tick (8) and right plus down now (10), only down
        // is new (10 & ~8 = 2), so the stick moves down. When both axes are new, or neither is,
        // horizontal wins.
        if (mx != 0 && my != 0 && !ctx.props().getBool("diagonals")) {
            // Keep the vertical axis only if it alone was newly pressed this tick.
            boolean newX = (now.buttons() & ~previous.buttons()
                    & 0xc) != 0;
            boolean newY = (now.buttons() & ~previous.buttons()
                    & 3) != 0;
            if (newY && !newX) {
                mx = 0;
            } else {
                my = 0;
            }
        }
        boolean a = now.has(SeatInput.A);
        boolean b = now.has(SeatInput.B);
        // The last two fields are rising edges: true only on the first tick a button is held.
        return new Intent(mx, my, 0, 0, a, b, a && !previous.has(SeatInput.A), b && !previous.has(SeatInput.B));
    }

    @Override
    public List<String> legend(PropertyValues props) {
        return List.of(props.getBool("diagonals") ? "neroarcade.legend.move_8way" : "neroarcade.legend.move_4way");
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {Component.translatable(
                langKey() + (props.getBool("diagonals") ? ".dirs8" : ".dirs4"))};
    }
}
