/*
 * A single-block hub whose LinkBusBlockEntity ticks only on the server. Placement faces the hub
 * toward the placer. The block has no use action, so all of its behaviour runs in the entity's
 * serverTick.
 */
package za.co.weldedor.neroarcade.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.bus.LinkBusBlockEntity;

/** The Link Bus hub: the cables, cabinets and marquees it reaches form one bus. */
public class LinkBusBlock extends Block implements EntityBlock {

    public LinkBusBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The list must include FACING, which placement sets.
        builder.add(ArcadeBlockProperties.BY_BLOCK.get("link_bus").toArray(Property[]::new));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's horizontal direction, so the front faces the player who
        // placed it.
        return defaultBlockState()
                .setValue(ArcadeBlockProperties.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every hub state gets an entity; the block is one cell tall.
        return new LinkBusBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client gets no ticker; other entity types passed in are ignored.
        return level.isClientSide() ? null : (l, p, s, be) -> {
            if (be instanceof LinkBusBlockEntity hub) hub.serverTick();
        };
    }
}
