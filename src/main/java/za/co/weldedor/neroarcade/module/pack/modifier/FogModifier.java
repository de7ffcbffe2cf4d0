/*
 * Supplies the fog modifier as one shared instance. At match start it copies the integer "radius"
 * property into the match state through setFogRadius, and effectArgs hands that same value out as
 * its only argument. It declares no flags and adds no other hooks.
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

/**
 * Fog of war: the arena is hidden outside a configurable radius.
 */
public final class FogModifier implements ModifierModule {
    public static final FogModifier INSTANCE = new FogModifier();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "modifier/fog");
    /**
     * This is the only declared property. onMatchStart and effectArgs both look it up by the key
     * "radius", so the key must stay the same in all three places.
     */
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("radius", 5, 2, 12));

    private FogModifier() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    /** Stores the reveal radius in the match state. */
    @Override
    public void onMatchStart(ModuleContext ctx) {
        ctx.state().setFogRadius(ctx.props().getInt("radius"));
    }

    @Override public Object[] effectArgs(PropertyValues props) {
        return new Object[] { props.getInt("radius") };
    }
}
