package za.co.weldedor.neroarcade.compat.palette;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import za.co.weldedor.nerolandcore.palette.Finish;
import za.co.weldedor.nerolandcore.palette.PaletteRegistry;

/**
 * The seam over a cabinet theme's signature colour.
 *
 * <p>Standalone this reports the given colour untouched. With nerolandcore
 * present the themes are registered as finishes, and {@link #signature} returns
 * the registered finish's colour when there is one.
 */
public interface PaletteSeam {

    /**
     * @param theme the theme key (e.g. {@code "hangar"}) - the finish's path
     * @param fallback the theme's own colour, used when no finish is found
     */
    int signature(String theme, int fallback);

    /** Reports the fallback untouched. */
    PaletteSeam NO_OP = (theme, fallback) -> fallback;

    /** The arcade's own finishes, keyed by theme. */
    Map<String, Integer> SIGNATURES = signatures();

    private static Map<String, Integer> signatures() {
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put("neon_void", 0xFF3FA4);
        out.put("hangar", 0x7FD7FF);
        out.put("cindara_dusk", 0xFF7A3C);
        out.put("terminal_green", 0x58E07A);
        return Collections.unmodifiableMap(out);
    }

    /** Backed by the shared palette registry; only well-formed theme keys are looked up. */
    PaletteSeam CORE = (theme, fallback) -> {
        if (theme == null || !theme.matches("[a-z0-9_]{1,32}")) {
            return fallback;
        }
        Identifier id = Identifier.fromNamespaceAndPath("neroarcade", theme);
        return PaletteRegistry.getFinish(id).map(Finish::rgb).orElse(fallback);
    };

    /**
     * Registers each theme as an accent finish.
     */
    static void registerFinishes() {
        SIGNATURES.forEach((theme, rgb) -> PaletteRegistry.register(Finish.accent(
                Identifier.fromNamespaceAndPath("neroarcade", theme),
                "Arcade " + theme.replace('_', ' '),
                rgb)));
    }
}
