/*
 * Describes the neon_void theme as a stateless singleton module with no properties or flags; spec
 * derives five resource identifiers in the neroarcade namespace from NAME, while the module id is
 * the shared default theme id rather than a local literal.
 */
package za.co.weldedor.neroarcade.module.pack.theme;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ThemeModule;
import za.co.weldedor.neroarcade.module.hook.ThemeSpec;

/**
 * Neon Void — the base theme. Its id is the module default theme id.
 */
public final class NeonVoidTheme implements ThemeModule {
    public static final NeonVoidTheme INSTANCE = new NeonVoidTheme();
    static final String NAME = "neon_void";

    private static final List<PropertySpec> PROPERTIES = List.of();

    private NeonVoidTheme() {}

    /**
     * Unlike the hangar and terminal_green themes, which build their ids from a theme/ path
     * literal, this id comes from ModuleDefaults.THEME.
     */
    @Override public Identifier id() { return ModuleDefaults.THEME; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override
    public ThemeSpec spec(PropertyValues props) {
        // Built from NAME alone, so props is never read; here the sprites entry resolves to
        // neroarcade:sprites/neon_void.
        return new ThemeSpec(
                id("palette/" + NAME + "_0"),
                id("sprites/" + NAME),
                id("theme." + NAME + ".start"),
                id("game.pickup"),
                id("theme." + NAME + ".end"));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neroarcade", path);
    }

    /** Theme pack → the {@code neon} genre. */
    @Override
    public String genreTag() {
        // The tag neon differs from NAME, so it cannot be derived from it and must be kept in step
        // by hand.
        return "neon";
    }
}
