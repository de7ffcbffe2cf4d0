/*
 * Describes the hangar theme as a stateless singleton module with no properties or flags; spec
 * derives five resource identifiers in the neroarcade namespace from NAME, while the module id and
 * genre tag use their own literals.
 */
package za.co.weldedor.neroarcade.module.pack.theme;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ThemeModule;
import za.co.weldedor.neroarcade.module.hook.ThemeSpec;

/** The cool lit hangar theme. */
public final class HangarTheme implements ThemeModule {
    public static final HangarTheme INSTANCE = new HangarTheme();
    static final String NAME = "hangar";

    /**
     * Uses its own literal, so changing NAME alters the spec identifiers but not this id.
     */
    private static final Identifier ID = id("theme/hangar");
    private static final List<PropertySpec> PROPERTIES = List.of();

    private HangarTheme() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override
    public ThemeSpec spec(PropertyValues props) {
        // Depends only on NAME and never reads props: for hangar the palette entry is
        // neroarcade:palette/hangar_0.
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

    /** Theme pack → the {@code hangar} genre. */
    @Override
    public String genreTag() {
        return "hangar";
    }
}
