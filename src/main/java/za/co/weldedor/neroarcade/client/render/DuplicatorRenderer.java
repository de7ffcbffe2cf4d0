/*
 * Draws the duplicator's moving parts: a spinning platter while the block's COPYING property is
 * true, and a burn bar that fills with copy progress and then shows full for a while after.
 * shouldRender decides whether a block is drawn at all, extractRenderState copies facing, copying
 * flag, progress, flash and platter angle into a State, and submit turns that State into quads.
 * Progress and flash come from one CopyClock per block, kept in a static map keyed by the packed
 * block position and shared by every instance of this renderer. shouldRender drops a block's clock
 * once it is idle, extractRenderState recreates it on demand, and clear() empties the map.
 */
package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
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
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.duplicator.CartridgeDuplicatorBlockEntity;

/**
 * The duplicator's spinning platter and its burn-progress bar.
 *
 * <p>The platter spins only while the block is COPYING; the bar shows the copy's progress and flashes
 * full once a copy finishes.
 */
public class DuplicatorRenderer implements BlockEntityRenderer<CartridgeDuplicatorBlockEntity,
        DuplicatorRenderer.State> {
    private static final Identifier PLATTER = Identifier.fromNamespaceAndPath("neroarcade",
            "textures/block/duplicator_platter.png");
    /**
     * The platter is drawn with its texture in cutout mode; the bar uses an emissive translucent
     * white texture, so its colour comes only from the colour passed in submit.
     */
    private static final RenderType PLATTER_TYPE = RenderTypes.entityCutout(PLATTER);
    private static final RenderType GLOW = RenderTypes.entityTranslucentEmissive(ArcadeQuads.WHITE);

    // Model coordinates, in pixels: the platter's centre and size, and the burn bar's position.
    private static final float PLATTER_Y = 9.01F;
    /**
     * The platter is centred at x 8, z 10 with half-size 4, so it covers x 4 to 12 and z 6 to 14
     * in model pixels.
     */
    private static final float PLATTER_CX = 8.0F;
    private static final float PLATTER_CZ = 10.0F;
    private static final float PLATTER_HALF = 4.0F;

    private static final float BAR_Z = -0.02F;
    /**
     * The bar starts at x 11 and grows toward smaller x by up to BAR_W pixels, one pixel tall from
     * BAR_Y to BAR_Y + 1.
     */
    private static final float BAR_X0 = 11.0F;
    private static final float BAR_W = 6.0F;
    private static final float BAR_Y = 2.0F;

    /**
     * Snapshot filled by extractRenderState and read by submit; degrees drives the platter, while
     * progress and flash drive the bar.
     */
    public static class State extends BlockEntityRenderState {
        public int quarterTurns;
        public boolean copying;
        public float degrees;
        public float progress;
        public boolean flash;
    }

    /** Per-block copy progress clocks. */
    private static final Map<Long, CopyClock> CLOCKS = new HashMap<>();

    @Override
    public State createRenderState() { return new State(); }

    /**
     * The smaller of the fixed prop range and the player's configured screen range, in blocks.
     */
    public int getViewDistance() {
        return Math.min(RenderPlan.PROP_RANGE, ArcadeClientConfig.screenRenderRange());
    }

    @Override
    public boolean shouldRender(CartridgeDuplicatorBlockEntity be, Vec3 cameraPos) {
        // Returns false, and discards the clock, when the block is not copying and has no clock or
        // only an idle one. Otherwise it draws only when the camera is in range of the block
        // centre.
        BlockPos pos = be.getBlockPos();
        long key = pos.asLong();
        boolean copying = copying(be.getBlockState());
        CopyClock clock = CLOCKS.get(key);
        long now = ClientMatches.now();
        // Nothing to draw once the copy is over and its clock has gone idle; drop the clock.
        if (!copying && (clock == null || clock.idle(now))) {
            // Without this removal, an entry for every block that ever copied would stay in the
            // map; extractRenderState will add it again if copying starts.
            if (clock != null) CLOCKS.remove(key);
            return false;
        }
        boolean near = RenderPlan.inRange(cameraPos.x - pos.getX() - 0.5,
                cameraPos.y - pos.getY() - 0.5, cameraPos.z - pos.getZ() - 0.5, getViewDistance());
        if (!near) ArcadeBerStats.culled();
        return near;
    }

    /**
     * A state without the COPYING property counts as not copying.
     */
    private static boolean copying(BlockState state) {
        return state.hasProperty(ArcadeBlockProperties.COPYING)
                && state.getValue(ArcadeBlockProperties.COPYING);
    }

    public AABB getRenderBoundingBox(CartridgeDuplicatorBlockEntity be) { return new AABB(be.getBlockPos()); }

    @Override
    public void extractRenderState(CartridgeDuplicatorBlockEntity be, State s, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // The base call fills the shared fields, including lightCoords, which the platter uses in
        // submit.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        // Game time falls back to 0 when the block entity has no level.
        ArcadeBerStats.frame(be.getLevel() == null ? 0L : be.getLevel().getGameTime(), partialTick);
        long t0 = ArcadeBerStats.start();

        BlockState state = be.getBlockState();
        // Falls back to NORTH when the state has no FACING property.
        Direction facing = state.hasProperty(ArcadeBlockProperties.FACING)
                ? state.getValue(ArcadeBlockProperties.FACING) : Direction.NORTH;
        s.quarterTurns = ArcadeCabinetRenderer.quarterTurns(facing);

        long now = ClientMatches.now();
        s.copying = copying(state);
        // Creates the block's clock on its first frame. observe then yields progress for the
        // current copying flag and time, and flashing reports whether the full-bar flash is still
        // showing at that same time.
        CopyClock clock = CLOCKS.computeIfAbsent(be.getBlockPos().asLong(), k -> new CopyClock());
        s.progress = clock.observe(s.copying, now);
        s.flash = clock.flashing(now);
        // Per-frame tween.
        s.degrees = RenderPlan.platterDegrees(now + partialTick);

        ArcadeBerStats.stop(t0);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Neither platter nor bar would be drawn, so it returns before the frame is counted as
        // submitted.
        if (!s.copying && !s.flash) return;
        long t0 = ArcadeBerStats.start();
        ArcadeBerStats.submitted();
        int q = s.quarterTurns;
        int vertices = 0;

        if (s.copying) {
            // Copied into locals so the geometry lambda captures plain values rather than the
            // State object.
            float degrees = s.degrees;
            int light = s.lightCoords;
            // The platter goes in order 0 and the bar in order 1. The UVs 0,0,1,1 map the whole
            // texture, tinted opaque white and lit by the block's light.
            collector.order(0).submitCustomGeometry(poseStack, PLATTER_TYPE, (pose, c) ->
                    ArcadeQuads.spinningFloor(c, pose, q, PLATTER_CX, PLATTER_Y, PLATTER_CZ, PLATTER_HALF,
                            degrees, new float[] { 0, 0, 1, 1 }, 0xFFFFFFFF, light));
            vertices += RenderPlan.QUAD_2SIDED;
        }

        // The burn bar: fills with the copy's progress, and shows full in the flash colour once the
        // burn lands.
        float fill = s.flash ? 1.0F : s.progress;
        if (fill > 0.0F) {
            // Green-like OK colour while flashing, cyan while burning. Either way it is drawn
            // full-bright rather than with block light.
            int colour = ArcadeQuads.opaque(s.flash ? ArcadeColours.OK : ArcadeColours.CYAN);
            collector.order(1).submitCustomGeometry(poseStack, GLOW, (pose, c) ->
                    ArcadeQuads.wall(c, pose, q, BAR_Z, BAR_X0, BAR_X0 - BAR_W * fill,
                            BAR_Y, BAR_Y + 1, ArcadeQuads.WHITE_UV, colour, ArcadeColours.FULL_BRIGHT, false));
            vertices += RenderPlan.QUAD;
        }
        ArcadeBerStats.vertices(vertices);
        ArcadeBerStats.stop(t0);
    }

    /** Drop all copy clocks. */
    public static void clear() {
        // Empties the shared map for all duplicators at once.
        CLOCKS.clear();
    }
}
