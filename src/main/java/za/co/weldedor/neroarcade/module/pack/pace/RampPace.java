/*
 * Computes a divisor that drops in whole steps as ticks accumulate and never goes below 1. Its
 * start value and step length are read from properties on every call. The single INSTANCE holds no
 * mutable state.
 */
package za.co.weldedor.neroarcade.module.pack.pace;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PaceModule;

/**
 * {@code neroarcade:pace/ramp} - speeds up as the session wears on:
 * divisor starts at {@code start_divisor} and drops by one every
 * {@code every_seconds} seconds, bottoming out at 1.
 */
public final class RampPace implements PaceModule {
    public static final RampPace INSTANCE = new RampPace();

    private static final Identifier ID =
            Identifier.fromNamespaceAndPath("neroarcade", "pace/ramp");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("start_divisor", 2, 1, 4),
            PropertySpec.integer("every_seconds", 20, 5, 120));

    private RampPace() {}

    @Override public Identifier id() { return ID; }

    @Override public List<PropertySpec> properties() { return PROPERTIES; }

    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override
    public int divisor(ModuleContext ctx) {
        int start = ctx.props().getInt("start_divisor");
        // Converts the step length from seconds to ticks at 20 ticks per second, so the default 20
        // seconds becomes 400 ticks.
        int interval = ctx.props().getInt("every_seconds") * 20;
        // Integer division counts completed steps. With start 2 and 400-tick steps, tick 399 gives
        // 2 and tick 400 gives 1. Tick 1200 gives -1, which max raises back to 1.
        return Math.max(1, start - ctx.tick() / interval);
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[]{
                props.getInt("start_divisor"), props.getInt("every_seconds")
        };
    }
}
