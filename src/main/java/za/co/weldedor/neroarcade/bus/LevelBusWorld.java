package za.co.weldedor.neroarcade.bus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.neroarcade.block.ArcadeCabinetBlock;
import za.co.weldedor.neroarcade.block.LinkBusBlock;
import za.co.weldedor.neroarcade.block.LinkCableBlock;
import za.co.weldedor.neroarcade.block.MarqueeScreenBlock;
import za.co.weldedor.neroarcade.block.TwoHighBlock;

/** {@link BusWorld} over a {@link Level}; answers {@link BusNode#NONE} for unloaded positions. */
public final class LevelBusWorld implements BusWorld {

    private final Level level;

    public LevelBusWorld(Level level) {
        this.level = level;
    }

    @Override
    public BusNode nodeAt(BlockPos pos) {
        if (!level.isLoaded(pos)) return BusNode.NONE;
        return of(level.getBlockState(pos));
    }

    /** What a block state presents as on a bus. */
    public static BusNode of(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof LinkCableBlock) return BusNode.CABLE;
        if (block instanceof LinkBusBlock) return BusNode.HUB;
        // Cabinets are two blocks tall: only the lower half joins the bus.
        if (block instanceof ArcadeCabinetBlock) return TwoHighBlock.isLower(state) ? BusNode.CABINET : BusNode.NONE;
        if (block instanceof MarqueeScreenBlock) return BusNode.MARQUEE;
        return BusNode.NONE;
    }
}
