/*
 * Computes a frame divisor that switches between full pace and a slowed pace on a fixed tick
 * cycle. All three settings are read from the context's properties on every call. The single
 * shared INSTANCE holds no mutable state, so divisor depends only on the current tick and the
 * property values.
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
 * {@code neroarcade:pace/pulse} - rushes then breathes: full pace for
 * {@code fast_ticks}, then one frame in {@code slow_divisor} for
 * {@code slow_ticks}, repeating.
 */
public final class PulsePace implements PaceModule {
    public static final PulsePace INSTANCE = new PulsePace();

    private static final Identifier ID =
            Identifier.fromNamespaceAndPath("neroarcade", "pace/pulse");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("fast_ticks", 60, 20, 200),
            PropertySpec.integer("slow_ticks", 60, 20, 200),
            PropertySpec.integer("slow_divisor", 2, 2, 4));

    private PulsePace() {}

    @Override public Identifier id() { return ID; }

    @Override public List<PropertySpec> properties() { return PROPERTIES; }

    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override
    public int divisor(ModuleContext ctx) {
        int fast = ctx.props().getInt("fast_ticks");
        int cycle = fast + ctx.props().getInt("slow_ticks");
        // floorMod places the tick within the cycle. With 60 fast and 60 slow ticks, tick 130
        // lands at 10, which is under 60 and gives 1. Tick 75 lands at 75 and gives slow_divisor.
        return Math.floorMod(ctx.tick(), cycle) < fast ? 1 : ctx.props().getInt("slow_divisor");
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        // Values are in the same order as the declared properties: fast ticks, slow ticks, then
        // divisor.
        return new Object[]{
                props.getInt("fast_ticks"), props.getInt("slow_ticks"),
                props.getInt("slow_divisor")
        };
    }
}
