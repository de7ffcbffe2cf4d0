/*
 * Keeps a GPU texture in step with a CPU-side screen renderer. The texture is created and
 * registered under the fixed id on the first upload. Later calls rewrite every texel and re-upload
 * only when the checksum, theme or scanline flag differs from the last upload. invalidate() and
 * close() clear the remembered theme, which forces the next upload through.
 */
package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.client.screen.ScreenPixels;
import za.co.weldedor.neroarcade.client.screen.ScreenRenderer;
import za.co.weldedor.neroarcade.client.screen.ThemePalettes;

/**
 * One live screen: a {@link DynamicTexture} the CPU buffer is re-uploaded into, only when the
 * renderer's checksum, the theme or the scanline setting changed. Released by
 * <code>close()</code>.
 */
public final class ScreenTexture {
    private final Identifier id;
    private @Nullable DynamicTexture texture;
    private long lastChecksum;
    private ThemePalettes.@Nullable Theme lastTheme;
    private boolean lastScanlines;
    private int uploads;

    public ScreenTexture(Identifier id) {
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    public void upload(ScreenRenderer renderer, ThemePalettes.Theme theme, boolean scanlines) {
        long checksum = renderer.checksum();
        DynamicTexture current = texture;
        // A null texture always falls through, so the first call uploads even when the checksum
        // happens to equal the initial zero.
        if (current != null && checksum == lastChecksum && theme == lastTheme && scanlines == lastScanlines) {
            return;
        }
        if (current == null) {
            current = new DynamicTexture(id::toString, ScreenPixels.TEXTURE, ScreenPixels.TEXTURE, false);
            Minecraft.getInstance().getTextureManager().register(id, current);
            texture = current;
        }
        NativeImage image = current.getPixels();
        byte[] pixels = renderer.pixels();
        // Every texel of the square texture is recomputed from the renderer's bytes. The theme and
        // scanline flag feed into each texel, which is why either change forces a redraw.
        for (int ty = 0; ty < ScreenPixels.TEXTURE; ty++) {
            for (int tx = 0; tx < ScreenPixels.TEXTURE; tx++) {
                image.setPixel(tx, ty, ScreenPixels.texel(pixels, theme, scanlines, tx, ty));
            }
        }
        current.upload();
        uploads++;
        ArcadeBerStats.upload();
        lastChecksum = checksum;
        lastTheme = theme;
        lastScanlines = scanlines;
    }

    public boolean ready() {
        return texture != null;
    }

    public int uploads() {
        return uploads;
    }

    /** Force a re-upload on next {@link #upload}. */
    public void invalidate() {
        // Clearing only the theme is enough, because the skip check needs all three remembered
        // values to match.
        lastTheme = null;
    }

    public void close() {
        if (texture != null) {
            // The texture manager releases it by id. Nulling the field makes the next upload
            // create and register a fresh texture.
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
        lastTheme = null;
    }
}
