/*
 * Emits textured quads into a VertexConsumer, in model units of 1/16 block, turned about the
 * vertical axis by a quarter-turn count q. point turns an x/z position and scales it to block
 * units, turnVector turns normals the same way, and vertex writes one complete vertex with its
 * colour unpacked from ARGB. wall, spinningFloor and text build on these three and return how many
 * vertices they wrote.
 */
package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

public final class ArcadeQuads {

    public static final Identifier WHITE = Identifier.fromNamespaceAndPath(
            "neroarcade", "textures/item/chip_band.png");

    /**
     * UV rectangle as {u0, v0, u1, v1}, in units of 1/16 horizontally and 1/64 vertically.
     */
    public static final float[] WHITE_UV = {
            5f / 16f, 11f / 64f, 10f / 16f, 13f / 64f
    };

    public static final Identifier FONT = Identifier.fromNamespaceAndPath(
            "neroarcade", "textures/screen/font/arcade5x7.png");

    private ArcadeQuads() {
    }

    public static float[] turn(float x, float z, int q) {
        return ArcadeCabinetRenderer.turn(x, z, q);
    }

    public static float[] turnVector(float x, float y, float z, int q) {
        // floorMod makes negative counts wrap. For example, q = -1 selects case 3, so (1, 0, 0)
        // becomes (0, 0, -1).
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[] {-z, y, x};
            case 2 -> new float[] {-x, y, -z};
            case 3 -> new float[] {z, y, -x};
            default -> new float[] {x, y, z};
        };
    }

    public static float[] point(float x, float y, float z, int q) {
        float[] t = turn(x, z, q);
        // Example: (8, 4, 16) with q = 0 becomes (0.5, 0.25, 1.0).
        return new float[] {t[0] / 16f, y / 16f, t[1] / 16f};
    }

    public static void vertex(
            VertexConsumer c,
            PoseStack.Pose pose,
            float[] p,
            float u,
            float v,
            int argb,
            int light,
            float[] n) {
        vertex(c, pose, p, u, v, argb, light, n[0], n[1], n[2]);
    }

    static void vertex(
            VertexConsumer c,
            PoseStack.Pose pose,
            float[] p,
            float u,
            float v,
            int argb,
            int light,
            float nx,
            float ny,
            float nz) {
        // Colour is read as 0xAARRGGBB: 0xFF336699 gives red 0x33, green 0x66, blue 0x99 and alpha
        // 255. The normal is passed with the pose so it is transformed along with the position.
        c.addVertex(pose, p[0], p[1], p[2])
                .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    public static int wall(
            VertexConsumer c,
            PoseStack.Pose pose,
            int q,
            float z,
            float x0,
            float x1,
            float y0,
            float y1,
            float[] uv,
            int argb,
            int light,
            boolean twoSided) {

        // Corners run top-left, top-right, bottom-right, bottom-left at depth z, and tex holds the
        // matching (u, v) pairs, so (u0, v0) lands at (x0, y1).
        float[][] corner = {point(x0, y1, z, q), point(x1, y1, z, q), point(x1, y0, z, q), point(x0, y0, z, q)};
        float[] tex = {uv[0], uv[1], uv[2], uv[1], uv[2], uv[3], uv[0], uv[3]};

        float[] n = turnVector(0, 0, -1, q);
        // The front face visits corners 0, 3, 2, 1 with the turned -Z normal. The back face below
        // visits 0, 1, 2, 3 with the flipped normal, so the two faces have opposite winding.
        for (int i = 3; i >= 0; i--) {
            int k = (i + 1) % 4;
            vertex(c, pose, corner[k], tex[k * 2], tex[k * 2 + 1], argb, light, n);
        }
        // The return value is the vertex count: 4 for one face, 8 when twoSided is set.
        if (!twoSided) return 4;

        float[] back = {-n[0], -n[1], -n[2]};
        for (int i = 0; i < 4; i++) {
            vertex(c, pose, corner[i], tex[i * 2], tex[i * 2 + 1], argb, light, back);
        }
        return 8;
    }

    public static int spinningFloor(
            VertexConsumer c,
            PoseStack.Pose pose,
            int q,
            float cx,
            float y,
            float cz,
            float half,
            float degrees,
            float[] uv,
            int argb,
            int light) {

        // The square of half-size half is spun about (cx, cz) in model space before the quarter
        // turn q is applied. Example: at 90 degrees, the local corner (-half, -half) maps to (cx +
        // half, cz - half).
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float[][] local = {{-half, -half}, {half, -half}, {half, half}, {-half, half}};
        float[][] corner = new float[4][];
        for (int i = 0; i < 4; i++) {
            float x = cx + local[i][0] * cos - local[i][1] * sin;
            float z = cz + local[i][0] * sin + local[i][1] * cos;
            corner[i] = point(x, y, z, q);
        }
        float[] tex = {uv[0], uv[1], uv[2], uv[1], uv[2], uv[3], uv[0], uv[3]};

        float[] up = {0, 1, 0}, down = {0, -1, 0};

        // The quad is written twice, reversed with an up normal and then forward with a down
        // normal, giving opposite-winding top and bottom faces; the result is always 8.
        for (int i = 3; i >= 0; i--) {
            vertex(c, pose, corner[i], tex[i * 2], tex[i * 2 + 1], argb, light, up);
        }
        for (int i = 0; i < 4; i++) {
            vertex(c, pose, corner[i], tex[i * 2], tex[i * 2 + 1], argb, light, down);
        }
        return 8;
    }

    public static int text(
            VertexConsumer c,
            PoseStack.Pose pose,
            int q,
            float z,
            float cx,
            float top,
            float h,
            String text,
            int argb,
            int light) {

        // glyphs are 5 units wide and 7 rows tall
        float unit = h / 7f;
        // Each glyph advances 6 units (5 wide plus a 1-unit gap), and the total width drops the
        // trailing gap. Example: h = 7 and "AB" give unit 1, advance 6, width 11 and left = cx +
        // 5.5. Glyphs then run toward smaller x. An empty string leaves the loop unrun and returns
        // 0.
        float advance = 6f * unit;
        float width = text.length() * advance - unit;
        float left = cx + width / 2f;
        int v = 0;
        for (int i = 0; i < text.length(); i++) {
            float[] uv = RenderPlan.glyphUv(text.charAt(i));
            // Characters that have no glyph are skipped but still keep their slot, because x0 is
            // computed from i. Only drawn glyphs add to the count, 4 vertices each.
            if (uv == null) {
                continue;
            }
            float x0 = left - i * advance;
            v += wall(c, pose, q, z, x0, x0 - 5f * unit, top - h, top, uv, argb, light, false);
        }
        return v;
    }

    /**
     * Forces alpha to 0xFF and keeps the low 24 bits, so 0x123456 becomes 0xFF123456.
     */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }
}
