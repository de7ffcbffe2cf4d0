package za.co.weldedor.neroarcade.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A block two cells tall, facing its placer. The lower half holds the block
 * entity; placing sets both halves and removing either removes the other.
 */
public abstract class TwoHighBlock extends Block {

    protected TwoHighBlock(Properties properties) {
        super(properties);
    }

    /** Whether {@code state} is the lower half. */
    public static boolean isLower(BlockState state) {
        return state.getValue(ArcadeBlockProperties.HALF) == Half.LOWER;
    }

    /** The position of the lower half, which holds the block entity. */
    protected static BlockPos lowerPos(BlockState state, BlockPos pos) {
        return isLower(state) ? pos : pos.below();
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos above = context.getClickedPos().above();
        if (!context.getLevel().getBlockState(above).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState()
                .setValue(ArcadeBlockProperties.FACING, context.getHorizontalDirection().getOpposite())
                .setValue(ArcadeBlockProperties.HALF, Half.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(ArcadeBlockProperties.HALF, Half.UPPER), Block.UPDATE_ALL);
    }

    /** Takes the other half with it, however this half went. */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean movedByPiston) {
        BlockPos other = isLower(state) ? pos.above() : pos.below();
        BlockState there = level.getBlockState(other);
        if (there.getBlock() == this && isLower(there) != isLower(state)) {
            level.removeBlock(other, false);
        }
    }
}
