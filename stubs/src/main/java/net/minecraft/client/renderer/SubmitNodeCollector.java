// Stand-in for Minecraft's SubmitNodeCollector: runs each submitted geometry callback at once against a vertex consumer that only counts vertices.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    private int vertices;

    private final VertexConsumer counter = new VertexConsumer() {
        @Override public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

        @Override public VertexConsumer setUv(float u, float v) { return this; }

        @Override public VertexConsumer setOverlay(int overlay) { return this; }

        @Override public VertexConsumer setLight(int light) { return this; }

        @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
    };

    /** Draw order is not kept: everything runs at once. */
    public SubmitNodeCollector order(int order) { return this; }

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last(), counter);
    }

    /** Vertices submitted so far. */
    public int vertices() { return vertices; }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
