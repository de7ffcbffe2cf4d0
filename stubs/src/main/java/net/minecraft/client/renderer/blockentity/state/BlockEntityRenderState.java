// Stand-in for Minecraft's BlockEntityRenderState: what a block-entity renderer extracts for a frame (position, light).
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

public class BlockEntityRenderState {
    public BlockPos blockPos;
    public int lightCoords;
}
