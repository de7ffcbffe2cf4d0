/*
 * A single-block duplicator whose CartridgeDuplicatorBlockEntity ticks only on the server and
 * serves as the menu it opens. Placement turns the front toward the placer, and the three flags
 * start false. Using it with no item opens the menu on the server only. Both sides return SUCCESS.
 */
package za.co.weldedor.neroarcade.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.duplicator.CartridgeDuplicatorBlockEntity;

/** The Cartridge Duplicator. Use opens its menu; breaking it spills its cartridges. */
public class CartridgeDuplicatorBlock extends Block implements EntityBlock {

    public CartridgeDuplicatorBlock(Properties properties) {
        super(properties);
        // COPYING, ORIGINAL and BLANK start false; FACING is set by getStateForPlacement.
        registerDefaultState(stateDefinition.any()
                .setValue(ArcadeBlockProperties.COPYING, false)
                .setValue(ArcadeBlockProperties.ORIGINAL, false)
                .setValue(ArcadeBlockProperties.BLANK, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The list must hold FACING and the three flags, or setting them throws.
        builder.add(ArcadeBlockProperties.BY_BLOCK.get("cartridge_duplicator").toArray(Property[]::new));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's horizontal direction: a player looking north places it
        // facing south, toward them.
        return defaultBlockState()
                .setValue(ArcadeBlockProperties.FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Being one block tall, every state gets its own entity, unlike the two-high blocks.
        return new CartridgeDuplicatorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The ticker exists only server-side; the instanceof check skips any other entity.
        return level.isClientSide() ? null : (l, p, s, be) -> {
            if (be instanceof CartridgeDuplicatorBlockEntity duplicator) duplicator.serverTick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The side check keeps the client from opening the menu; the server syncs it to the
        // player.
        if (!level.isClientSide()
                && level.getBlockEntity(pos) instanceof CartridgeDuplicatorBlockEntity duplicator) {
            player.openMenu(duplicator);
        }
        // Claims the click on both sides, even when no duplicator entity was found.
        return InteractionResult.SUCCESS;
    }
}
