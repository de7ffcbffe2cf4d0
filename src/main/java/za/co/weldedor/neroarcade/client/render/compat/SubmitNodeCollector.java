/*
 * Wraps a buffer source so that submitted custom geometry is written at once into the buffer for
 * the requested render type.
 */
package za.co.weldedor.neroarcade.client.render.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class SubmitNodeCollector {
    /**
     * Buffer source for one render call when created by the legacy renderer bridge.
     */
    private final MultiBufferSource buffers;

    public SubmitNodeCollector(MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    // Ordering is not supported here; geometry is drawn immediately.
    public SubmitNodeCollector order(int order) {
        return this;
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        // The top pose is read now, so transforms must be pushed before calling, not afterwards.
        renderer.render(poseStack.last(), buffers.getBuffer(type));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
