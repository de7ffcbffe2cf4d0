/*
 * Draws the exchange kiosk's screen image and its "XCHG" wordmark, with both attached to the lower
 * block of the two-block kiosk. shouldRender accepts only the lower half, and only while the
 * camera is in range and not behind the kiosk face. extractRenderState records the facing and asks
 * CabinetScreens for the current screen texture, which may be null. submit draws the screen quad
 * when a texture exists, then always draws the wordmark on top.
 */
package za.co.weldedor.neroarcade.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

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

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.Half;
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.exchange.ArcadeExchangeBlockEntity;

/**
 * The exchange kiosk's screen content and its "XCHG" wordmark. Both are drawn from the lower half
 * only.
 */
public class ExchangeRenderer implements BlockEntityRenderer<ArcadeExchangeBlockEntity, ExchangeRenderer.State> {
    /**
     * Glyphs come from the font texture through an emissive translucent type, so the wordmark
     * ignores world light.
     */
    private static final RenderType FONT_TYPE = RenderTypes.entityTranslucentEmissive(ArcadeQuads.FONT);

    // Model coordinates, in pixels.
    private static final float SCREEN_Z = 2.0F;
    private static final float HEADER_Z = 1.9F;
    /**
     * 29.75 pixels lies above the first block's 16, in the upper block's space, which is why the
     * bounding box below spans two blocks.
     */
    private static final float HEADER_TOP = 29.75F;
    private static final float HEADER_H = 1.5F;

    /**
     * The same string is drawn and counted for vertex stats, so changing it keeps both in step.
     */
    public static final String WORDMARK = "XCHG";

    public static class State extends BlockEntityRenderState {
        public int quarterTurns;
        @Nullable public Identifier screen;
    }

    @Override
    public State createRenderState() { return new State(); }

    /**
     * Capped at 16 blocks even when the configured screen range is larger.
     */
    public int getViewDistance() {
        return Math.min(16, ArcadeClientConfig.screenRenderRange());
    }

    public AABB getRenderBoundingBox(ArcadeExchangeBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        // Two blocks tall so the upper half's screen and wordmark, drawn from the lower block, are
        // not culled by its box.
        return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 2, pos.getZ() + 1);
    }

    @Override
    public boolean shouldRender(ArcadeExchangeBlockEntity be, Vec3 cameraPos) {
        BlockState state = be.getBlockState();
        // Returns false for the upper half and for any state without a HALF property, so each
        // kiosk is drawn once.
        if (!state.hasProperty(ArcadeBlockProperties.HALF) || state.getValue(ArcadeBlockProperties.HALF) != Half.LOWER) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        // Offsets are taken from the block's horizontal centre; the vertical offset of 1.5
        // measures from the middle of the two-block height.
        double dx = cameraPos.x - pos.getX() - 0.5;
        double dz = cameraPos.z - pos.getZ() - 0.5;
        // Only draw for viewers in range and in front of the kiosk.
        boolean near = RenderPlan.inRange(dx, cameraPos.y - pos.getY() - 1.5, dz, getViewDistance());
        Direction facing = state.getValue(ArcadeBlockProperties.FACING);
        // Dot product of the horizontal offset with the facing direction. Example: facing north
        // has step z −1, so a camera at dz −3 gives 3 and passes, while dz +1 gives −1 and fails.
        // The −0.25 margin still admits viewers just behind the face plane.
        boolean front = dx * facing.getStepX() + dz * facing.getStepZ() > -0.25;
        // One culled count per rejected kiosk, whether range, facing or both failed.
        if (!near || !front) ArcadeBerStats.culled();
        return near && front;
    }

    @Override
    public void extractRenderState(ArcadeExchangeBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        ArcadeBerStats.frame(be.getLevel() == null ? 0L : be.getLevel().getGameTime(), partialTick);
        long t0 = ArcadeBerStats.start();
        BlockState state = be.getBlockState();
        // Falls back to NORTH when the state has no FACING property.
        Direction facing = state.hasProperty(ArcadeBlockProperties.FACING)
                ? state.getValue(ArcadeBlockProperties.FACING) : Direction.NORTH;
        s.quarterTurns = ArcadeCabinetRenderer.quarterTurns(facing);
        // Null means no screen to show this frame, and submit then skips the screen quad.
        s.screen = CabinetScreens.prepareKiosk(be, ClientMatches.now());
        ArcadeBerStats.stop(t0);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // There is no early return here, so every kiosk that passes shouldRender is counted and
        // gets its wordmark.
        long t0 = ArcadeBerStats.start();
        ArcadeBerStats.submitted();
        int q = s.quarterTurns;
        Identifier screen = s.screen;
        int vertices = 0;

        // The kiosk screen, when there is one to show.
        if (screen != null) {
            // The render type is built from the screen texture identifier. Order 1 puts the screen
            // ahead of the wordmark's order 2.
            collector.order(1).submitCustomGeometry(poseStack,
                    ArcadeCabinetRenderer.renderType(screen), (pose, c) ->
                            ArcadeCabinetRenderer.screenQuad(c, pose, q, SCREEN_Z));
            vertices += RenderPlan.QUAD_2SIDED;
        }

        // The wordmark, drawn full-bright.
        collector.order(2).submitCustomGeometry(poseStack, FONT_TYPE, (pose, c) ->
                ArcadeQuads.text(c, pose, q, HEADER_Z, 8.0F, HEADER_TOP, HEADER_H, WORDMARK,
                        ArcadeQuads.opaque(ArcadeColours.TEXT_LIGHT), ArcadeColours.FULL_BRIGHT));
        // Vertex stats count one quad per glyph that RenderPlan reports for the wordmark.
        vertices += RenderPlan.glyphQuads(WORDMARK) * RenderPlan.QUAD;
        ArcadeBerStats.vertices(vertices);
        ArcadeBerStats.stop(t0);
    }
}
