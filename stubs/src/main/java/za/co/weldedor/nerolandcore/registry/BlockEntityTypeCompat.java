// Stand-in for NeroLandCore's BlockEntityType factory across game versions and loaders.
package za.co.weldedor.nerolandcore.registry;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityTypeCompat {
    private BlockEntityTypeCompat() {}

    public static <T extends BlockEntity> BlockEntityType<T> create(BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }
}
