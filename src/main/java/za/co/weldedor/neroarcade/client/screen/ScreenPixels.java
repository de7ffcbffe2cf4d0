package za.co.weldedor.neroarcade.client.screen;

/**
 * The cabinet viewport, as pixels.
 *
 * <p>Each texel is a palette index looked up in the chosen theme, so the same picture
 * takes on a different look with a different theme.
 *
 * <p>Scanlines dim every second pixel row.
 */
public final class ScreenPixels {

    /** Side of the viewport texture, in texels. */
    public static final int TEXTURE = 128;

    /** Scanline dim level, out of 256. */
    public static final int SCANLINE_SCALE = 200;

    private ScreenPixels() {}

    /**
     * One viewport texel. {@code indices} is the 64x64 index layer; it is drawn at
     * 128x128, so four texels share one index.
     *
     * <p>Index 0 is drawn as palette colour 1.
     */
    public static int texel(byte[] indices, ThemePalettes.Theme theme, boolean scanlines, int tx, int ty) {
        // Each index texel covers a 2x2 block: texel (5, 3) reads entry 1 * 64 + 2 = 66. The mask
        // drops the byte's sign and keeps 16 indices, and indices must hold at least 64 * 64 =
        // 4096 entries.
        int index = indices[(ty >> 1) * (TEXTURE / 2) + (tx >> 1)] & 0xF;
        int argb = theme.colour(index == 0 ? ThemePalettes.BACKGROUND : index);

        if (scanlines && (ty & 1) == 1) {
            // Odd rows are scaled by 200/256: 255 becomes 199. Alpha comes out fully opaque.
            int r = ((argb >> 16) & 0xFF) * SCANLINE_SCALE >> 8;
            int g = ((argb >> 8) & 0xFF) * SCANLINE_SCALE >> 8;
            int b = (argb & 0xFF) * SCANLINE_SCALE >> 8;
            argb = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return argb;
    }

    /** The whole viewport, into a caller-owned buffer. */
    public static void expand(byte[] indices, ThemePalettes.Theme theme, boolean scanlines, int[] out) {
        // out is row-major and must hold at least 128 * 128 = 16384 ints.
        for (int ty = 0; ty < TEXTURE; ty++) {
            for (int tx = 0; tx < TEXTURE; tx++) {
                out[ty * TEXTURE + tx] = texel(indices, theme, scanlines, tx, ty);
            }
        }
    }
}
