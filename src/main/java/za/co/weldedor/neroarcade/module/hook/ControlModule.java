package za.co.weldedor.neroarcade.module.hook;

import java.util.List;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * Turns live {@link SeatInput} buttons into a pawn {@link Intent}, and advertises the button
 * legend the HUD prints.
 */
public interface ControlModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.CONTROL;
    }

    /**
     * Receives this tick's input and the prior input for one seat, so an implementation can tell a
     * fresh press from a held button.
     */
    Intent interpret(ModuleContext ctx, int seat, SeatInput now, SeatInput previous);

    /** The HUD button legend for these props. */
    List<String> legend(PropertyValues props);
}
