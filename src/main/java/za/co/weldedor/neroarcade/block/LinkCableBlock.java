/*
 * A cable block with a flag for each of its six sides plus ACTIVE. A side is joined when
 * LevelBusWorld.of classifies that neighbour as anything but BusNode.NONE. The sides are computed
 * at placement and recomputed on every neighbour change. On the server, a newly placed cable, a
 * removed one and each neighbour change call BusRegistry.SERVER.touch with the dimension id and
 * the cable's position; the client never calls the registry.
 */
package za.co.weldedor.neroarcade.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.bus.BusNode;
import za.co.weldedor.neroarcade.bus.BusRegistry;
import za.co.weldedor.neroarcade.bus.LevelBusWorld;

/**
 * A Link Bus cable. It connects to every neighbour that is part of a bus (cables, hubs,
 * cabinets, marquees), and tells {@link BusRegistry} whenever it or a neighbour changes.
 */
public class LinkCableBlock extends Block {

    /**
     * connected walks this map to set all six sides. Each side is set independently, so Map.of's
     * unspecified order does not matter.
     */
    private static final Map<Direction, BooleanProperty> SIDES = Map.of(
            Direction.NORTH, ArcadeBlockProperties.NORTH, Direction.SOUTH, ArcadeBlockProperties.SOUTH,
            Direction.EAST, ArcadeBlockProperties.EAST, Direction.WEST, ArcadeBlockProperties.WEST,
            Direction.UP, ArcadeBlockProperties.UP, Direction.DOWN, ArcadeBlockProperties.DOWN);

    public LinkCableBlock(Properties properties) {
        super(properties);
        // ACTIVE and all six sides start false; placement then joins sides from the actual
        // neighbours.
        BlockState state = stateDefinition.any().setValue(ArcadeBlockProperties.ACTIVE, false);
        for (BooleanProperty side : SIDES.values()) {
            state = state.setValue(side, false);
        }
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ArcadeBlockProperties.BY_BLOCK.get("link_cable").toArray(Property[]::new));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connected(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    /** {@code state} with each side joined where the neighbour is on a bus. */
    private static BlockState connected(Level level, BlockPos pos, BlockState state) {
        for (Map.Entry<Direction, BooleanProperty> side : SIDES.entrySet()) {
            BlockState next = level.getBlockState(pos.relative(side.getKey()));
            // For example, a neighbour that LevelBusWorld.of reports as BusNode.NONE leaves that
            // side false.
            state = state.setValue(side.getValue(), LevelBusWorld.of(next) != BusNode.NONE);
        }
        return state;
    }

    private static void touch(Level level, BlockPos pos) {
        if (!level.isClientSide()) {
            // The registry is keyed by the dimension's identifier string plus the position.
            BusRegistry.SERVER.touch(level.dimension().identifier().toString(), pos);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a newly placed cable touches the registry here. A state change of an existing
        // cable, such as the side update in neighborChanged, is skipped.
        if (oldState.getBlock() != this) {
            touch(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean movedByPiston) {
        // Removal always touches the registry; the ServerLevel here means touch's client check
        // passes.
        touch(level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            @Nullable Orientation orientation, boolean movedByPiston) {
        // BlockState instances are shared per combination of property values, so != detects a real
        // change of sides.
        BlockState wanted = connected(level, pos, state);
        if (wanted != state) {
            // UPDATE_CLIENTS sends the new shape to clients without notifying neighbours again, so
            // joining a side does not set off a chain of neighbour updates.
            level.setBlock(pos, wanted, Block.UPDATE_CLIENTS);
        }
        // Touches the registry on every neighbour change, even when no side changed.
        touch(level, pos);
    }
}
