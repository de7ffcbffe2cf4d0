package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.bus.MarqueeScreenBlockEntity;
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.match.ClientMatches;

/**
 * The marquee screen's renderer: a flat panel on the block's facing side, showing the idle art
 * when nothing is bound, otherwise the prepared marquee sheet and, when present, the strip
 * sheet beside it. The panel is {@code scale} blocks wide and two thirds of that tall, starting
 * at {@link #BOTTOM} above the block's base.
 */
public class MarqueeScreenRenderer implements BlockEntityRenderer<MarqueeScreenBlockEntity, MarqueeRenderState> {
    /** Art shown while nothing is bound. */
    static final Identifier IDLE =
            Identifier.fromNamespaceAndPath("neroarcade", "textures/block/marquee_idle.png");

    /**
     * Face-space height of the panel's lower edge, in blocks above the block's base. The bounds,
     * the cull centre and every quad use it.
     */
    private static final float BOTTOM = 0.125F;
    /**
     * Depth of the panel plane in face space before turning. turn() maps it onto the other three
     * sides by rotating about the block centre.
     */
    private static final float FACE_Z = 0.615F;

    @Override
    public MarqueeRenderState createRenderState() {
        return new MarqueeRenderState();
    }

    public int getViewDistance() {
        return ArcadeClientConfig.screenRenderRange();
    }

    /**
     * Blocks without the SCALE property draw as scale 1.
     */
    private static int scaleOf(BlockState state) {
        return state.hasProperty(ArcadeBlockProperties.SCALE) ? state.getValue(ArcadeBlockProperties.SCALE) : 1;
    }

    /**
     * Bounds covering the whole panel: {@code scale} wide around the block centre on both
     * horizontal axes, and at least one block tall.
     */
    public AABB getRenderBoundingBox(MarqueeScreenBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        int s = scaleOf(be.getBlockState());
        // For scale 3, half is 1.5 and top is 0.125 + 2 = 2.125. At scale 1 top is about 0.79, so
        // the max below keeps the box a full block tall.
        double half = s / 2.0;
        double top = BOTTOM + s * 2.0 / 3.0;
        return new AABB(pos.getX() + 0.5 - half, pos.getY(), pos.getZ() + 0.5 - half,
                pos.getX() + 0.5 + half, pos.getY() + Math.max(1.0, top), pos.getZ() + 0.5 + half);
    }

    /** A distance gate around the panel centre plus a front-side check: the panel is only drawn
     *  for cameras in front of (or barely behind) its facing. */
    @Override
    public boolean shouldRender(MarqueeScreenBlockEntity be, Vec3 cameraPos) {
        BlockState state = be.getBlockState();
        // Without a facing there is no front to test, so the panel is never drawn.
        // extractRenderState falls back to NORTH instead.
        if (!state.hasProperty(ArcadeBlockProperties.FACING)) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        int s = scaleOf(state);
        double cx = pos.getX() + 0.5;
        // The cull centre is the middle of the panel: BOTTOM plus half of its two-thirds-of-scale
        // height.
        double cy = pos.getY() + BOTTOM + s / 3.0;
        double cz = pos.getZ() + 0.5;
        // Adding the scale widens the gate for bigger panels, whose edges reach up to half a scale
        // further from the centre.
        double range = getViewDistance() + s;
        double dx = cameraPos.x - cx;
        double dy = cameraPos.y - cy;
        double dz = cameraPos.z - cz;
        // Squared distances are compared so no square root is needed.
        if (dx * dx + dy * dy + dz * dz > range * range) {
            ArcadeBerStats.culled();
            return false;
        }
        Direction facing = state.getValue(ArcadeBlockProperties.FACING);
        // This projects the horizontal offset onto the unit facing step. Above -0.25 keeps the
        // panel drawn for a camera up to a quarter block behind the centre plane.
        boolean front = dx * facing.getStepX() + dz * facing.getStepZ() > -0.25;
        if (!front) {
            ArcadeBerStats.culled();
        }
        return front;
    }

    /** Picks orientation, scale and the sheets to draw, recording timing stats. */
    @Override
    public void extractRenderState(MarqueeScreenBlockEntity be, MarqueeRenderState s, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        // Game time 0 is passed while the entity has no level.
        ArcadeBerStats.frame(be.getLevel() == null ? 0L : be.getLevel().getGameTime(), partialTick);
        long t0 = ArcadeBerStats.start();
        BlockState state = be.getBlockState();
        Direction facing = state.hasProperty(ArcadeBlockProperties.FACING)
                ? state.getValue(ArcadeBlockProperties.FACING) : Direction.NORTH;
        s.quarterTurns = ArcadeCabinetRenderer.quarterTurns(facing);
        s.scale = scaleOf(state);
        long now = ClientMatches.now();
        s.main = CabinetScreens.prepareMarquee(be, now);
        // The strip is only prepared alongside a main sheet, so idle art never carries a strip.
        s.strip = s.main == null ? null : CabinetScreens.prepareStrip(be, now);
        // Idle art shows only when nothing is bound. A bound display whose sheet is not prepared
        // draws nothing and is counted as culled.
        s.idle = s.main == null && be.clientDisplayOf() == null;
        if (s.main == null && !s.idle) {
            ArcadeBerStats.culled();
        }
        ArcadeBerStats.stop(t0);
    }

    /** The panel quads, drawn full-bright. */
    @Override
    public void submit(MarqueeRenderState s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraRenderState) {
        int q = s.quarterTurns;
        float w = s.scale;
        float h = s.scale * 2.0F / 3.0F;
        // Left is the larger face x, and quads run from left to right so u0 lands on the left
        // edge. For scale 3: left is 2.0, right is -1.0 and the height is 2.0.
        float left = 0.5F + w / 2.0F;
        float right = 0.5F - w / 2.0F;
        if (s.idle || s.main != null) {
            ArcadeBerStats.submitted();
            // Each quad is written twice, front and back, so every sheet costs 8 vertices.
            ArcadeBerStats.vertices(s.strip != null ? 16 : 8);
        }
        if (s.idle) {
            collector.order(1).submitCustomGeometry(poseStack, ArcadeCabinetRenderer.renderType(IDLE),
                    (pose, c) -> quad(c, pose, q, left, right, BOTTOM, BOTTOM + h, 0.0F, 1.0F));
            return;
        }
        Identifier main = s.main;
        if (main == null) {
            return;
        }
        if (s.strip == null) {
            float sl = 0.5F + h / 2.0F; // no strip: a square panel centred on the face
            float sr = 0.5F - h / 2.0F;
            collector.order(1).submitCustomGeometry(poseStack, ArcadeCabinetRenderer.renderType(main),
                    (pose, c) -> quad(c, pose, q, sl, sr, BOTTOM, BOTTOM + h, 0.0F, 1.0F));
            return;
        }
        // The main sheet takes a square at the left edge; the strip fills the rest with the
        // left half of its texture.
        float split = left - h;
        Identifier strip = s.strip;
        collector.order(1).submitCustomGeometry(poseStack, ArcadeCabinetRenderer.renderType(main),
                (pose, c) -> quad(c, pose, q, left, split, BOTTOM, BOTTOM + h, 0.0F, 1.0F));
        collector.order(1).submitCustomGeometry(poseStack, ArcadeCabinetRenderer.renderType(strip),
                (pose, c) -> quad(c, pose, q, split, right, BOTTOM, BOTTOM + h, 0.0F, 0.5F));
    }

    /** One facing quad, front winding then back. */
    static void quad(VertexConsumer c, PoseStack.Pose pose, int q,
                     float x0, float x1, float y0, float y1, float u0, float u1) {
        // Corners run top-left, top-right, bottom-right, bottom-left, matching the uv pairs below.
        // v is 0 on the top edge and 1 on the bottom.
        float[][] p = {turn(x0, y1, q), turn(x1, y1, q), turn(x1, y0, q), turn(x0, y0, q)};
        float[] u = {u0, 0.0F, u1, 0.0F, u1, 1.0F, u0, 1.0F};
        float[] n = normal(q);
        for (int i = 0; i < 4; i++) {
            vertex(c, pose, p[i], u[i * 2], u[i * 2 + 1], n[0], n[1], n[2]);
        }
        // The back face repeats the corners in reverse order with the negated normal, so the
        // reverse side also gets a front-facing quad.
        for (int i = 3; i >= 0; i--) {
            vertex(c, pose, p[i], u[i * 2], u[i * 2 + 1], -n[0], -n[1], -n[2]);
        }
    }

    /** An (x, y) in face space onto the block-local cube rotated about its centre. */
    static float[] turn(float x, float y, int q) {
        // floorMod keeps negative turn counts in 0..3.
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[]{1 - FACE_Z, y, x};
            case 2 -> new float[]{1 - x, y, 1 - FACE_Z};
            case 3 -> new float[]{FACE_Z, y, 1 - x};
            default -> new float[]{x, y, FACE_Z};
        };
    }

    /**
     * This must stay in step with turn(). The unturned panel's normal is negative z, and each case
     * rotates it the same way as the corner mapping.
     */
    private static float[] normal(int q) {
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[]{1.0F, 0.0F, 0.0F};
            case 2 -> new float[]{0.0F, 0.0F, 1.0F};
            case 3 -> new float[]{-1.0F, 0.0F, 0.0F};
            default -> new float[]{0.0F, 0.0F, -1.0F};
        };
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float[] p, float u, float v,
                               float nx, float ny, float nz) {
        // A colour of -1 has every bit set, giving opaque white with no tint. The light is fixed
        // at full bright.
        ArcadeQuads.vertex(c, pose, p, u, v, -1, ArcadeColours.FULL_BRIGHT, nx, ny, nz);
    }
}
