// Stand-in for Minecraft's BlockEntityRenderers: the renderer provider per block-entity type, and (for the host) one frame of a block entity's renderer.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new HashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> RENDERERS = new HashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
        RENDERERS.remove(type);
    }

    /**
     * One frame of the block entity's renderer seen from {@code camera}: shouldRender, then createRenderState,
     * extractRenderState and submit. Returns the vertices submitted, or -1 when it has no renderer or is not drawn.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity, S extends BlockEntityRenderState> int render(T be, Vec3 camera, float partialTick) {
        BlockEntityRendererProvider<T, S> provider = (BlockEntityRendererProvider<T, S>) PROVIDERS.get(be.getType());
        if (provider == null) return -1;
        BlockEntityRenderer<T, S> renderer = (BlockEntityRenderer<T, S>) RENDERERS.computeIfAbsent(be.getType(),
                type -> provider.create(new BlockEntityRendererProvider.Context()));
        if (!renderer.shouldRender(be, camera)) return -1;
        S state = renderer.createRenderState();
        renderer.extractRenderState(be, state, partialTick, camera, null);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        return collector.vertices();
    }
}
