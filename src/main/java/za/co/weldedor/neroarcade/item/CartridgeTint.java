package za.co.weldedor.neroarcade.item;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.compat.Seams;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;

/**
 * Derives a cartridge's colour from its theme: the cartridge's theme slot, or
 * the default theme when that slot is empty. The palette seam decides the final
 * signature colour, given the built-in one as fallback.
 */
public final class CartridgeTint {
    /** The fallback colour for a theme without a built-in signature. */
    public static final int GREY = 0x8A93A6;

    private static final Map<String, Integer> SIGNATURE = Map.of(
            "neon_void", 0xFF3FA4,
            "hangar", 0x7FD7FF,
            "cindara_dusk", 0xFF7A3C,
            "terminal_green", 0x58E07A);

    private CartridgeTint() {}

    /**
     * @return the colour for the cartridge's theme
     */
    public static int of(GameDef def) {
        List<SlotEntry> theme = def.slot(ModuleType.THEME);
        Identifier id = theme.isEmpty() ? ModuleDefaults.THEME : theme.get(0).id();
        return ofTheme(id);
    }

    /**
     * @return the palette-resolved colour for one theme id
     */
    public static int ofTheme(Identifier themeModule) {
        String path = themeModule.getPath();
        String name = path.startsWith("theme/") ? path.substring(6) : path;
        return Seams.palette().signature(name, SIGNATURE.getOrDefault(name, GREY));
    }
}
