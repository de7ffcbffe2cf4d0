/*
 * Supplies the low-gravity modifier as one shared instance. onMatchStart copies the integer
 * "percent" property into the match state through setGravityPercent, and effectArgs returns that
 * value as its only argument. It declares no flags and adds no other hooks.
 */
package za.co.weldedor.neroarcade.module.pack.modifier;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModifierModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;

/** Floaty motion — gravity is reduced to a configurable percentage. */
public final class LowGravityModifier implements ModifierModule {
    public static final LowGravityModifier INSTANCE = new LowGravityModifier();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "modifier/low_gravity");
    /**
     * This is the only property. Its key "percent" is read again in onMatchStart and effectArgs,
     * so renaming it here means renaming it in both of those places too.
     */
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("percent", 50, 10, 90));

    private LowGravityModifier() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    /** Stores the gravity percent in the match state. */
    @Override
    public void onMatchStart(ModuleContext ctx) {
        ctx.state().setGravityPercent(ctx.props().getInt("percent"));
    }

    @Override public Object[] effectArgs(PropertyValues props) {
        return new Object[] { props.getInt("percent") };
    }
}
