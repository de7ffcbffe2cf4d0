/*
 * Draws an arcade cabinet's tilted screen texture and a title marquee above it, but only for the
 * lower half of the block. shouldRender culls by distance and by whether the camera is in front of
 * the cabinet. extractRenderState then copies the rotation, the screen texture and, within text
 * range, the marquee title into the render state. submit turns that state into a two-sided screen
 * quad and a row of glyph quads. Geometry is built in sixteenth-of-a-block units for a
 * north-facing cabinet and then rotated by quarter turns to the real facing, while ArcadeBerStats
 * records culls, vertex counts and timing.
 */
package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.Half;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.match.ClientMatches;

public class ArcadeCabinetRenderer implements BlockEntityRenderer<ArcadeCabinetBlockEntity, ArcadeCabinetRenderState> {

    /**
     * Height of the point, in blocks above the lower block, that the view-distance check measures
     * from (1.4375, inside the upper block).
     */
    private static final double CENTRE_Y = 23.0 / 16.0;
    private static final float TILT = (float) Math.toRadians(22.5);
    /**
     * Offset of the screen off its surface, in sixteenth units, applied before tilting.
     */
    private static final float LIFT = 0.05f;

    private static final RenderType FONT_TYPE = RenderTypes.entityTranslucentEmissive(ArcadeQuads.FONT);

    /**
     * MARQUEE_CY is the marquee's height in sixteenths (30/16 = 1.875 blocks), and MARQUEE_W is
     * the width in sixteenths that the whole title is scaled to fill.
     */
    private static final float MARQUEE_Z = -0.6f;
    private static final float MARQUEE_CY = 30.0f;
    private static final float MARQUEE_W = 11.0f;

    /**
     * Small cache of render types keyed by screen texture; a slot whose id is null is free, and
     * filled slots are never cleared.
     */
    private static final RenderType[] TYPES = new RenderType[25];
    private static final Identifier[] TYPE_IDS = new Identifier[25];

    @Override
    public ArcadeCabinetRenderState createRenderState() {
        return new ArcadeCabinetRenderState();
    }

    public int getViewDistance() {
        return ArcadeClientConfig.screenRenderRange();
    }

    public AABB getRenderBoundingBox(ArcadeCabinetBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        // Spans both halves, since everything is drawn from the lower block up into the upper one.
        return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 2, pos.getZ() + 1);
    }

    @Override
    public boolean shouldRender(ArcadeCabinetBlockEntity be, Vec3 cameraPos) {
        BlockState state = be.getBlockState();
        // Rendering is driven only from the lower half, so the upper half never draws a second
        // copy.
        if (!state.hasProperty(ArcadeBlockProperties.HALF) || state.getValue(ArcadeBlockProperties.HALF) != Half.LOWER) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + CENTRE_Y;
        double cz = pos.getZ() + 0.5;
        double range = getViewDistance();
        double dx = cameraPos.x - cx;
        double dy = cameraPos.y - cy;
        double dz = cameraPos.z - cz;
        // Compares squared distances to avoid a square root.
        if (dx * dx + dy * dy + dz * dz > range * range) {
            ArcadeBerStats.culled();
            return false;
        }
        Direction facing = state.getValue(ArcadeBlockProperties.FACING);
        // Dot product of the camera offset with the facing direction; the camera counts as in
        // front unless it is more than a quarter block behind the cabinet's centre plane, so the
        // screen is skipped from behind.
        boolean front = dx * facing.getStepX() + dz * facing.getStepZ() > -0.25;
        if (!front) {
            ArcadeBerStats.culled();
        }
        return front;
    }

    @Override
    public void extractRenderState(ArcadeCabinetBlockEntity be, ArcadeCabinetRenderState s, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        ArcadeBerStats.frame(be.getLevel() == null ? 0 : be.getLevel().getGameTime(), partialTick);
        long t0 = ArcadeBerStats.start();
        BlockState state = be.getBlockState();
        Direction facing = state.hasProperty(ArcadeBlockProperties.FACING)
                ? state.getValue(ArcadeBlockProperties.FACING) : Direction.NORTH;
        s.quarterTurns = quarterTurns(facing);
        s.screen = CabinetScreens.prepare(be, ClientMatches.now());
        BlockPos pos = be.getBlockPos();
        // Marquee text has its own shorter range: the smaller of TEXT_RANGE and the view distance,
        // measured from the marquee's centre.
        boolean near = RenderPlan.inRange(
                cameraPos.x - pos.getX() - 0.5, cameraPos.y - pos.getY() - MARQUEE_CY / 16.0,
                cameraPos.z - pos.getZ() - 0.5, Math.min(RenderPlan.TEXT_RANGE, getViewDistance()));
        s.marquee = near ? RenderPlan.marqueeText(CabinetScreens.shownCabinet(be).clientInfo().title()) : null;
        // Nothing to draw is counted as a cull, and submit then returns early on the same null
        // check.
        if (s.screen == null && s.marquee == null) {
            ArcadeBerStats.culled();
        }
        ArcadeBerStats.stop(t0);
    }

    @Override
    public void submit(ArcadeCabinetRenderState s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        Identifier screen = s.screen;
        String marquee = s.marquee;
        if (screen == null && marquee == null) {
            return;
        }
        long t0 = ArcadeBerStats.start();
        ArcadeBerStats.submitted();
        int q = s.quarterTurns;
        if (screen != null) {
            // The screen is drawn at order 1 and the marquee at order 2, so the text comes after
            // the screen.
            collector.order(1).submitCustomGeometry(poseStack, renderType(screen),
                    (pose, c) -> screenQuad(c, pose, q));
            ArcadeBerStats.vertices(RenderPlan.QUAD_2SIDED);
        }
        if (marquee != null) {
            // glyph height so the whole title (5x7 cells, 6-unit advance) fits the marquee width
            float h = Math.min(2.0f, 7.0f * MARQUEE_W / (float) Math.max(1, 6 * marquee.length() - 1));
            collector.order(2).submitCustomGeometry(poseStack, FONT_TYPE, (pose, c) ->
                    ArcadeQuads.text(c, pose, q, MARQUEE_Z, 8.0f, MARQUEE_CY + h / 2.0f, h, marquee,
                            ArcadeQuads.opaque(ArcadeColours.TEXT_LIGHT), ArcadeColours.FULL_BRIGHT));
            ArcadeBerStats.vertices(RenderPlan.glyphQuads(marquee) * RenderPlan.QUAD);
        }
        ArcadeBerStats.stop(t0);
    }

    static RenderType renderType(Identifier id) {
        // Linear scan: the first free slot takes a new id, and a matching id returns its cached
        // type. Once all 25 slots are taken, unseen ids get a fresh, uncached type on every call.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPE_IDS[i] == null) {
                TYPE_IDS[i] = id;
                TYPES[i] = RenderTypes.entityTranslucentEmissive(id);
                return TYPES[i];
            }
            if (TYPE_IDS[i].equals(id)) {
                return TYPES[i];
            }
        }
        return RenderTypes.entityTranslucentEmissive(id);
    }

    /**
     * NORTH and the vertical directions give zero turns.
     */
    public static int quarterTurns(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    static void screenQuad(VertexConsumer c, PoseStack.Pose pose, int q) {
        screenQuad(c, pose, q, 1.0f);
    }

    static void screenQuad(VertexConsumer c, PoseStack.Pose pose, int q, float originZ) {
        // Screen rectangle x 3..13, y 2..12 in sixteenths, before the tilt is applied.
        float[][] corners = {
                corner(13, 12, q, originZ), corner(3, 12, q, originZ),
                corner(3, 2, q, originZ), corner(13, 2, q, originZ)
        };
        float[] uv = {0, 0, 1, 0, 1, 1, 0, 1};
        float cos = (float) Math.cos(TILT);
        float sin = (float) Math.sin(TILT);
        // The normal for a north-facing cabinet points toward -z and tips upward by the tilt, then
        // is turned with the corners.
        float[] n = turnVector(0, sin, -cos, q);
        for (int i = 0; i < 4; i++) {
            vertex(c, pose, corners[i], uv[i * 2], uv[i * 2 + 1], n[0], n[1], n[2]);
        }
        // The same corners are emitted again in reverse order with the normal flipped, giving a
        // back face so the quad shows from both sides.
        for (int i = 3; i >= 0; i--) {
            vertex(c, pose, corners[i], uv[i * 2], uv[i * 2 + 1], -n[0], -n[1], -n[2]);
        }
    }

    private static float[] corner(float x, float y, int q, float originZ) {
        float cos = (float) Math.cos(TILT);
        float sin = (float) Math.sin(TILT);
        // Rotates about the bottom edge (y = 2, z = originZ) by TILT. For y = 12: ry ≈ 2 +
        // 10·0.924 + 0.05·0.383 ≈ 11.26 and rz ≈ 1 + 3.83 − 0.05·0.924 ≈ 4.78, so the top edge
        // leans back.
        float dy = y - 2, dz = -LIFT;
        float ry = 2 + dy * cos - dz * sin;
        float rz = originZ + dy * sin + dz * cos;
        float[] turned = turn(x, rz, q);
        // Converts to blocks and lifts by a full block into the upper half (for y 11.26 this gives
        // ≈ 1.70).
        return new float[] { turned[0] / 16.0f, (ry + 16) / 16.0f, turned[1] / 16.0f };
    }

    /**
     * Rotates a point within the 16×16 footprint about its centre; floorMod keeps negative or
     * large turn counts valid.
     */
    static float[] turn(float x, float z, int q) {
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[] { 16f - z, x };
            case 2 -> new float[] { 16f - x, 16f - z };
            case 3 -> new float[] { z, 16f - x };
            default -> new float[] { x, z };
        };
    }

    /**
     * The same rotation as turn but without the translation, for direction vectors such as
     * normals.
     */
    private static float[] turnVector(float x, float y, float z, int q) {
        return switch (Math.floorMod(q, 4)) {
            case 1 -> new float[] { -z, y, x };
            case 2 -> new float[] { -x, y, -z };
            case 3 -> new float[] { z, y, -x };
            default -> new float[] { x, y, z };
        };
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float[] p, float u, float v, float nx, float ny, float nz) {
        // Opaque white leaves the texture colours unchanged, and full-bright light makes the
        // screen look self-lit.
        ArcadeQuads.vertex(c, pose, p, u, v, 0xFFFFFFFF, ArcadeColours.FULL_BRIGHT, nx, ny, nz);
    }
}
