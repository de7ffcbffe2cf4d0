/*
 * Loads screen art from the resource pack on demand and caches it in class-wide state. Sprite
 * sheets are cached per theme in an enum map, and the font is held in a single lazily filled
 * field. All public methods are synchronized on the class, so lookups, first loads and clear()
 * never interleave. Every file goes through read(), which returns a row-major pixel array or null,
 * and the callers turn null into an empty result instead of failing.
 */
package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.client.screen.ArcadeFont;
import za.co.weldedor.neroarcade.client.screen.SpriteSheets;
import za.co.weldedor.neroarcade.client.screen.ThemePalettes;

/**
 * The screen renderer's assets: the per-theme sprite sheets and the font atlas, read out of
 * the resource pack on first use and cached until {@link #clear()}.
 *
 * <p>Missing, unreadable or dimension-mismatched files are logged and yield no pixels.
 */
public final class ScreenAssets {
    private static final Map<ThemePalettes.Theme, SpriteSheets> SHEETS = new EnumMap<>(ThemePalettes.Theme.class);
    private static @Nullable ArcadeFont font;

    private ScreenAssets() {
    }

    public static synchronized SpriteSheets sheets(ThemePalettes.Theme theme) {
        // On a miss, load runs inside this lock and reads every sheet file for the theme before
        // the result is stored. Later calls for the same theme reuse the cached sheets until
        // clear().
        return SHEETS.computeIfAbsent(theme, ScreenAssets::load);
    }

    public static synchronized ArcadeFont font() {
        // A failed read still caches the blank font, so a bad file is not re-read every frame.
        // Only clear() retries it.
        if (font == null) {
            int[] argb = read(id("textures/screen/font/arcade5x7.png"), 80, 28);
            font = argb == null ? ArcadeFont.blank() : ArcadeFont.fromArgb(argb);
        }
        return font;
    }

    /** Drops the cached assets so they are re-read on next use. */
    public static synchronized void clear() {
        SHEETS.clear();
        font = null;
    }

    /**
     * Each sheet's pixels go into the slot given by its ordinal. A sheet that fails to read leaves
     * a null entry, and fromArgb receives that null.
     */
    private static SpriteSheets load(ThemePalettes.Theme theme) {
        int[][] argb = new int[SpriteSheets.Sheet.values().length][];
        for (SpriteSheets.Sheet sheet : SpriteSheets.Sheet.values()) {
            argb[sheet.ordinal()] = read(
                    id("textures/screen/" + theme.folder() + "/" + sheet.file + ".png"), sheet.width, SpriteSheets.SPRITE);
        }
        return SpriteSheets.fromArgb(theme, argb);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neroarcade", path);
    }

    private static int @Nullable[] read(Identifier location, int width, int height) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
            if (resource.isEmpty()) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] screen texture {} is missing", location);
                return null;
            }
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                if (image.getWidth() != width || image.getHeight() != height) {
                    NeroArcadeCommon.LOGGER.warn(
                            "[NeroArcade] screen texture {} is {}x{}, expected {}x{}",
                            location, image.getWidth(), image.getHeight(), width, height);
                    return null;
                }
                // Pixels are stored row by row, so (x, y) sits at y * width + x. For example, in a
                // 80-wide image, pixel (3, 2) lands at index 163.
                int[] out = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        out[y * width + x] = image.getPixel(x, y);
                    }
                }
                return out;
            }
        } catch (Exception e) {
            // Only the exception class is logged.
            NeroArcadeCommon.LOGGER.warn(
                    "[NeroArcade] screen texture {} could not be read ({})",
                    location, e.getClass().getSimpleName());
            return null;
        }
    }
}
