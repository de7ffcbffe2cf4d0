package za.co.weldedor.neroarcade.bus;

import net.minecraft.core.BlockPos;

/** What a bus topology scan reads from the world; {@link LevelBusWorld} backs it with a level. */
@FunctionalInterface
public interface BusWorld {

    BusNode nodeAt(BlockPos pos);
}
