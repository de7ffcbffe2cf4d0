/*
 * Supplies the single-seat multiplayer mode as one shared instance. Its identifier is the
 * ModuleDefaults.MULTIPLAYER constant. It declares no properties or flags, reports one seat, never
 * shares lives and returns the rule's outcome unchanged.
 */
package za.co.weldedor.neroarcade.module.pack.multiplayer;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.MultiplayerModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;
import za.co.weldedor.neroarcade.module.hook.SeatLayout;

/**
 * The default multiplayer: a single seat that passes the rule outcome through.
 */
public final class SoloMultiplayer implements MultiplayerModule {
    public static final SoloMultiplayer INSTANCE = new SoloMultiplayer();

    private SoloMultiplayer() {}

    @Override public Identifier id() { return ModuleDefaults.MULTIPLAYER; }
    @Override public List<PropertySpec> properties() { return List.of(); }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    /**
     * Fixed at one seat. The property values are ignored because this mode declares no properties.
     */
    @Override public int seats(PropertyValues props) { return 1; }

    @Override
    public SeatLayout layout(ModuleContext ctx) {
        // Reads the seat count from the match state rather than from seats(), so the layout
        // follows whatever count the state holds.
        return SeatLayout.shared(ctx.state().seatCount(), ctx.state().width(), ctx.state().height());
    }

    @Override public boolean sharesLives(PropertyValues props) { return false; }

    @Override public RuleOutcome resolve(ModuleContext ctx, RuleOutcome fromRule) { return fromRule; }

    @Override public String genreTag() { return "solo"; }
}
