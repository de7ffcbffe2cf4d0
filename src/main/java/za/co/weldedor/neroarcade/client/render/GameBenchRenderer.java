/*
 * While a bench is editing, draws a rack of small glowing chips, one per module type, and a
 * preview screen above it, both floating with a shared bob. shouldRender admits only editing
 * benches in range. extractRenderState records the editing flag, facing, a bit mask of the module
 * types currently in the rack, the bob offset and the preview texture. submit lays chips out in
 * rows of five, coloured from the mask, and adds the preview quad when one exists.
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

import za.co.weldedor.neroarcade.bench.GameBenchBlockEntity;
import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * The game bench while editing: a rack of chips, one per module type, lit in the module's colour when
 * it is in the rack, and a preview screen above the rack.
 */
public class GameBenchRenderer implements BlockEntityRenderer<GameBenchBlockEntity, GameBenchRenderer.State> {
    /**
     * Chips use an emissive translucent white texture, so each chip's colour comes entirely from
     * the colour passed per quad.
     */
    private static final RenderType GLOW = RenderTypes.entityTranslucentEmissive(ArcadeQuads.WHITE);

    // Model coordinates, in pixels.
    private static final float RACK_Z = 8.0F;
    /**
     * Five column centres 2.25 pixels apart; chip i sits in column i % 5.
     */
    private static final float[] COLUMNS = {3.5F, 5.75F, 8.0F, 10.25F, 12.5F};
    /**
     * Each row of five sits ROW_GAP pixels below the one before, starting with its top at 23.
     */
    private static final float ROW_TOP = 23.0F;
    private static final float ROW_GAP = 3.0F;
    private static final float CHIP = 2.0F;
    /**
     * The preview is a 16-pixel square spanning x 0 to 16, with its bottom at 26 plus the bob.
     */
    private static final float PREVIEW_BOTTOM = 26.0F;
    private static final float PREVIEW = 16.0F;

    /**
     * Snapshot read by submit. Bit i of rackMask is set when module type i is in the rack.
     */
    public static class State extends BlockEntityRenderState {
        public int quarterTurns;
        public boolean editing;
        public int rackMask;
        public float bob;
        @Nullable public Identifier preview;
    }

    @Override
    public State createRenderState() { return new State(); }

    public int getViewDistance() {
        return Math.min(RenderPlan.PROP_RANGE, ArcadeClientConfig.screenRenderRange());
    }

    public AABB getRenderBoundingBox(GameBenchBlockEntity be) {
        BlockPos pos = be.getBlockPos();
        // Three blocks tall so chips and preview, which reach above the bench block, stay inside
        // the box.
        return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 3, pos.getZ() + 1);
    }

    @Override
    public boolean shouldRender(GameBenchBlockEntity be, Vec3 cameraPos) {
        // Only an editing bench draws anything.
        BlockState state = be.getBlockState();
        // Benches without the EDITING property are treated as not editing and never draw.
        if (!state.hasProperty(ArcadeBlockProperties.EDITING) || !state.getValue(ArcadeBlockProperties.EDITING)) {
            return false;
        }
        BlockPos pos = be.getBlockPos();
        // The vertical offset of 1.75 measures range from a point above the bench, near the rack
        // and preview, rather than from the block centre.
        boolean near = RenderPlan.inRange(cameraPos.x - pos.getX() - 0.5,
                cameraPos.y - pos.getY() - 1.75, cameraPos.z - pos.getZ() - 0.5, getViewDistance());
        if (!near) ArcadeBerStats.culled();
        return near;
    }

    @Override
    public void extractRenderState(GameBenchBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, breakProgress);
        ArcadeBerStats.frame(be.getLevel() == null ? 0L : be.getLevel().getGameTime(), partialTick);
        long t0 = ArcadeBerStats.start();
        BlockState state = be.getBlockState();
        // Read again here because submit decides from the snapshot, not from the block.
        s.editing = state.hasProperty(ArcadeBlockProperties.EDITING) && state.getValue(ArcadeBlockProperties.EDITING);
        Direction facing = state.hasProperty(ArcadeBlockProperties.FACING)
                ? state.getValue(ArcadeBlockProperties.FACING) : Direction.NORTH;
        s.quarterTurns = ArcadeCabinetRenderer.quarterTurns(facing);
        s.rackMask = be.clientRackMask();
        long now = ClientMatches.now();
        // Gentle floating bob, tweened per frame.
        s.bob = RenderPlan.bob(now + partialTick);
        // The preview screen, only while editing.
        s.preview = s.editing ? CabinetScreens.prepareBench(be, now) : null;
        ArcadeBerStats.stop(t0);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // A non-editing snapshot draws nothing and is not counted as submitted.
        if (!s.editing) return;
        long t0 = ArcadeBerStats.start();
        ArcadeBerStats.submitted();
        int q = s.quarterTurns;
        int mask = s.rackMask;
        float bob = s.bob;
        // One chip per module type, in rows of five; lit in the module's colour when it is in the rack.
        collector.order(1).submitCustomGeometry(poseStack, GLOW, (pose, c) -> {
            ModuleType[] types = ModuleType.values();
            // Stops at whichever is smaller, the number of module types or RACK_CHIPS, so extra
            // types get no chip.
            for (int i = 0; i < types.length && i < RenderPlan.RACK_CHIPS; i++) {
                // Example: i = 6 tests bit 64 and is placed in column 1 (x 5.75) of row 1, with
                // top 23 − 3 + bob = 20 + bob, covering x 4.75 to 6.75 and the two pixels below
                // the top. An absent module gets the fixed dim slate colour instead of its own.
                int colour = (mask & (1 << i)) != 0 ? types[i].colour : 0x3A4458;
                float cx = COLUMNS[i % 5];
                float top = ROW_TOP - (i / 5) * ROW_GAP + bob;
                ArcadeQuads.wall(c, pose, q, RACK_Z, cx + CHIP / 2, cx - CHIP / 2, top - CHIP, top,
                        ArcadeQuads.WHITE_UV, ArcadeQuads.opaque(colour), ArcadeColours.FULL_BRIGHT, true);
            }
        });
        int vertices = 80;
        // The preview screen above the rack.
        Identifier preview = s.preview;
        if (preview != null) {
            // Adding the same bob keeps the preview moving together with the chips below it.
            float y0 = PREVIEW_BOTTOM + bob;
            // The render type comes from the preview texture. The UVs 0,0,1,1 map the whole image,
            // opaque white and full-bright.
            collector.order(1).submitCustomGeometry(poseStack,
                    ArcadeCabinetRenderer.renderType(preview), (pose, c) ->
                            ArcadeQuads.wall(c, pose, q, RACK_Z, PREVIEW, 0.0F,
                                    y0, y0 + PREVIEW, new float[] { 0, 0, 1, 1 }, 0xFFFFFFFF, ArcadeColours.FULL_BRIGHT, true));
            vertices += RenderPlan.QUAD_2SIDED;
        }
        ArcadeBerStats.vertices(vertices);
        ArcadeBerStats.stop(t0);
    }
}
