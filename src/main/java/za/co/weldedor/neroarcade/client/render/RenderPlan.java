package za.co.weldedor.neroarcade.client.render;

import java.util.Locale;

/**
 * The pure, Minecraft-free plan behind the entity layers: marquee layout, vertex budgets and
 * the idle motions. The renderers turn these decisions into quads.
 */
public final class RenderPlan {
    /** Vertices in a two-sided facing quad. */
    public static final int QUAD_2SIDED = 8;

    /** Vertices in a one-sided quad. */
    public static final int QUAD = 4;
    /** Distance in blocks within which the marquee title is drawn. */
    public static final int TEXT_RANGE = 16;
    /** Prop render range, in blocks. */
    public static final int PROP_RANGE = 24;
    /** Marquee title glyph capacity. */
    public static final int MARQUEE_CHARS = 12;
    /** Fallback text for an empty title. */
    public static final String MARQUEE_IDLE = "NEROARCADE";
    public static final int RACK_CHIPS = 10;
    public static final int CABINET_MAX = 56;
    public static final int MARQUEE_MAX = 16;
    public static final int BENCH_MAX = 88;
    public static final int DUPLICATOR_MAX = 12;
    public static final int EXCHANGE_MAX = 24;

    private RenderPlan() {
    }

    /** The title, laid out for the marquee: uppercased, anything outside ASCII 0x20-0x5F
     *  turned into a space, capped at {@link #MARQUEE_CHARS}, and falling back to the idle
     *  name on an empty title. */
    public static String marqueeText(String title) {
        String upper = title == null ? "" : title.strip().toUpperCase(java.util.Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < upper.length() && out.length() < MARQUEE_CHARS; i++) {
            char c = upper.charAt(i);
            out.append(c >= 0x20 && c <= 0x5F ? c : ' ');
        }
        String text = out.toString().strip();
        return text.isEmpty() ? MARQUEE_IDLE : text;
    }

    /** The number of glyph quads (non-space cells) {@code text} draws. */
    public static int glyphQuads(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            n += text.charAt(i) == ' ' ? 0 : 1;
        }
        return n;
    }

    /** The vertex budget of one cabinet: the facing panel always, plus the title glyphs
     *  within {@link #TEXT_RANGE}. */
    public static int cabinetVertices(double distanceSq, String title) {
        int v = QUAD_2SIDED; // panel
        if (distanceSq <= TEXT_RANGE * (double) TEXT_RANGE) {
            v += glyphQuads(marqueeText(title)) * QUAD; // the game name
        }
        return v;
    }

    /** The distance gate: whether the offset lies within {@code range} blocks. */
    public static boolean inRange(double dx, double dy, double dz, double range) {
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /** UV rect {umin, vmin, umax, vmax} of one cell on the 16-col x 4-row 80x28 font atlas,
     *  or null for space and characters outside the atlas. */
    public static float[] glyphUv(char c) {
        if (c <= 0x20 || c > 0x5F) return null; // outside the atlas's ASCII 0x21-0x5F block
        int i = c - 0x20;
        float u0 = ((float) (i % 16) * 5) / 80f;
        float v0 = ((float) (i / 16) * 7) / 28f;
        return new float[]{u0, v0, u0 + 5f / 80f, v0 + 7f / 28f};
    }

    // ----- the idle motions -----

    /** A sine bob with a period of 40 ticks. */
    public static float bob(float gameTime) {
        return (float) Math.sin(gameTime * Math.PI * 2.0 / 40.0);
    }

    /** The disc ring's rotation: one turn per 40 ticks. */
    public static float platterDegrees(float gameTime) {
        return (gameTime * 9.0f) % 360.0f;
    }
}
