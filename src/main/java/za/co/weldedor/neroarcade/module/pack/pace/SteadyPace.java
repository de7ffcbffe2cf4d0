/*
 * Supplies a constant frame divisor taken straight from the divisor property, ignoring the tick
 * entirely. It reports the shared default pace id rather than an id of its own.
 */
package za.co.weldedor.neroarcade.module.pack.pace;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PaceModule;

/**
 * The default PACE: a constant {@code divisor} (1 full, 2 half, ...),
 * registered under the default pace id.
 */
public final class SteadyPace implements PaceModule {
    public static final SteadyPace INSTANCE = new SteadyPace();

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("divisor", 1, 1, 4));

    private SteadyPace() {}

    /**
     * Because the id comes from ModuleDefaults.PACE, changing that constant changes which id
     * resolves to this module.
     */
    @Override public Identifier id() { return ModuleDefaults.PACE; }

    @Override public List<PropertySpec> properties() { return PROPERTIES; }

    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override public int divisor(ModuleContext ctx) { return ctx.props().getInt("divisor"); }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        // The single argument is the same property value that divisor returns.
        return new Object[]{props.getInt("divisor")};
    }
}
