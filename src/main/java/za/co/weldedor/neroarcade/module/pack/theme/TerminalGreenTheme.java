/*
 * Describes the green-phosphor terminal theme as a stateless singleton module with no properties
 * or flags; spec derives five resource identifiers in the neroarcade namespace from NAME, and the
 * module id and genre tag come from separate literals.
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

/** The green-phosphor terminal theme. */
public final class TerminalGreenTheme implements ThemeModule {
    public static final TerminalGreenTheme INSTANCE = new TerminalGreenTheme();
    static final String NAME = "terminal_green";

    /**
     * Matches NAME only by repeating the same text; it is not computed from it.
     */
    private static final Identifier ID = id("theme/terminal_green");
    private static final List<PropertySpec> PROPERTIES = List.of();

    private TerminalGreenTheme() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override
    public ThemeSpec spec(PropertyValues props) {
        // Depends only on NAME and ignores props; the last entry resolves to
        // neroarcade:theme.terminal_green.end.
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

    /** Theme pack → the {@code terminal} genre. */
    @Override
    public String genreTag() {
        // Shorter than NAME, so renaming the theme means updating this tag separately.
        return "terminal";
    }
}
