/*
 * Lets a renderer written as create, extract and submit steps run inside the immediate-mode render
 * call. Each render call builds a fresh state and copies the light value into it. The
 * implementation then fills the state from the block entity, and the state is submitted against
 * that call's buffer source.
 */
package za.co.weldedor.neroarcade.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface LegacyBlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> extends BlockEntityRenderer<T> {
    /**
     * Called at the start of every render call by the default render method.
     */
    S createRenderState();

    /**
     * Optional hook; the default render always passes null for the break-progress overlay, so
     * implementations must tolerate null.
     */
    default void extractRenderState(T be, S state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) { }

    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState);

    // Bridges the immediate-mode render call onto the extract/submit style API.
    @Override
    default void render(T be, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, Vec3 cameraPos) {
        S state = createRenderState();
        state.lightCoords = light;
        extractRenderState(be, state, partialTick, cameraPos, null);
        // A new collector wraps this call's buffers, so submitted geometry is written straight
        // into them.
        submit(state, poseStack, new SubmitNodeCollector(buffers), CameraRenderState.INSTANCE);
    }
}
