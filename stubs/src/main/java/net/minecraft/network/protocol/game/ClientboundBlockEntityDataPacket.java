// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's position, type and update tag for the client.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos getPos, BlockEntityType<?> getType, CompoundTag getTag)
        implements Packet<ClientGamePacketListener> {

    /** Snapshots the block entity's update tag now. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // No level gives null registries here; Minecraft throws.
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(),
                be.getUpdateTag(be.getLevel() == null ? null : be.getLevel().registryAccess()));
    }
}
