/*
 * Supplies the co-op multiplayer mode as one shared instance. The seat count comes from the
 * "seats" property, and lives are shared when "shared_lives" is true. resolve passes the rule's
 * outcome through unchanged. The layout is one shared area sized from the match state.
 */
package za.co.weldedor.neroarcade.module.pack.multiplayer;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.MultiplayerModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;
import za.co.weldedor.neroarcade.module.hook.SeatLayout;

/** Co-op: up to four seats play under the same rules, sharing lives by default. */
public final class CoopMultiplayer implements MultiplayerModule {
    public static final CoopMultiplayer INSTANCE = new CoopMultiplayer();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "multiplayer/coop");
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("seats", 2, 2, 4),
            PropertySpec.bool("shared_lives", true));

    private CoopMultiplayer() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override public Object[] effectArgs(PropertyValues props) {
        // The second argument is a translatable component whose key is langKey() plus ".shared" or
        // ".separate". The shared_lives flag picks which suffix is used.
        return new Object[] {
                props.getInt("seats"),
                Component.translatable(langKey() + (props.getBool("shared_lives") ? ".shared" : ".separate"))
        };
    }

    @Override public int seats(PropertyValues props) { return props.getInt("seats"); }

    @Override
    public SeatLayout layout(ModuleContext ctx) {
        // Sizes the layout from the match state's own seat count, not from the "seats" property.
        return SeatLayout.shared(ctx.state().seatCount(),
                ctx.state().width(), ctx.state().height());
    }

    @Override public boolean sharesLives(PropertyValues props) { return props.getBool("shared_lives"); }

    /**
     * Co-op adds no outcome logic of its own, so the rule's outcome is final.
     */
    @Override public RuleOutcome resolve(ModuleContext ctx, RuleOutcome fromRule) { return fromRule; }

    @Override public String genreTag() { return "coop"; }
}
