/*
 * Supplies the mirror modifier as one shared instance. It rewrites each seat's intent by negating
 * the movement and aim components on the axes chosen by the "axis" enum property. effectArgs turns
 * the chosen axis into a translatable component.
 */
package za.co.weldedor.neroarcade.module.pack.modifier;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModifierModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;

/** Flipped controls — left is right. Axis picks which way to flip. */
public final class MirrorModifier implements ModifierModule {
    public static final MirrorModifier INSTANCE = new MirrorModifier();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "modifier/mirror");
    /**
     * Axis is the first and only spec. effectArgs fetches it by index 0, so adding a spec ahead of
     * it would change which spec effectArgs uses.
     */
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.enumeration("axis", "horizontal", "horizontal", "vertical", "both"));

    private MirrorModifier() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    /** Flips the configured axes on the live intent — left is right, forward is back. */
    @Override
    public Intent transformIntent(ModuleContext ctx, int seat, Intent in) {
        String axis = ctx.props().getEnum("axis");
        // X flips for "horizontal" and "both", and Y flips for "vertical" and "both". For example,
        // "vertical" keeps moveX 1 but turns moveY 1 into -1. A value outside the three would flip
        // both axes.
        boolean flipX = !axis.equals("vertical");
        boolean flipY = !axis.equals("horizontal");
        // The buttons and press flags pass through unchanged. A fresh Intent is built instead of
        // altering the one passed in.
        return new Intent(
                flipX ? -in.moveX() : in.moveX(),
                flipY ? -in.moveY() : in.moveY(),
                flipX ? -in.aimX() : in.aimX(),
                flipY ? -in.aimY() : in.aimY(),
                in.a(), in.b(), in.aPressed(), in.bPressed());
    }

    @Override public Object[] effectArgs(PropertyValues props) {
        return new Object[] {
                Component.translatable(PROPERTIES.get(0).constantLangKey(this, props.getEnum("axis")))
        };
    }
}
