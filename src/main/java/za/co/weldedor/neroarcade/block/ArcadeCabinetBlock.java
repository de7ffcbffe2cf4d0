/*
 * A two-high cabinet block whose lower half owns an ArcadeCabinetBlockEntity, which ticks only on
 * the server. Use with a cartridge-like stack goes to CabinetInteraction.insert. Any other stack
 * returns TRY_WITH_EMPTY_HAND, which hands the click on to useWithoutItem. There, sneaking with an
 * empty main hand ejects, and any other use takes the seat. Both use paths first resolve the lower
 * half, so a click on either half reaches the same entity. On the client, or where no cabinet
 * entity is found, they return SUCCESS without acting.
 */
package za.co.weldedor.neroarcade.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.CabinetInteraction;

/**
 * The arcade cabinet, two blocks tall. Use with a cartridge (or blank) in hand inserts it,
 * sneak-use with an empty hand ejects it, any other use takes the seat.
 */
public class ArcadeCabinetBlock extends TwoHighBlock implements EntityBlock {

    public ArcadeCabinetBlock(Properties properties) {
        super(properties);
        // The four flags start false. Facing and half are set at placement by TwoHighBlock, and
        // any property not named here keeps whatever value stateDefinition.any() holds.
        registerDefaultState(stateDefinition.any()
                .setValue(ArcadeBlockProperties.BTN_A, false)
                .setValue(ArcadeBlockProperties.BTN_B, false)
                .setValue(ArcadeBlockProperties.CARTRIDGE, false)
                .setValue(ArcadeBlockProperties.LINKED, false));
    }

    /** The block light of the cabinet's status. */
    public static int lightOf(BlockState state) {
        // Reads STATUS, so the state definition must include it, or getValue throws.
        return state.getValue(ArcadeBlockProperties.STATUS).blockLight();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property this block sets or reads must be in this list, or setValue and getValue
        // throw. That includes the four flags in the constructor, STATUS, and the facing and half
        // that TwoHighBlock sets.
        builder.add(ArcadeBlockProperties.BY_BLOCK.get("arcade_cabinet").toArray(Property[]::new));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half gets an entity; clicks on the upper half are mapped down by
        // cabinet().
        return isLower(state) ? new ArcadeCabinetBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick runs only on the logical server. The instanceof
        // check skips any entity that is not a cabinet.
        return level.isClientSide() ? null : (l, p, s, be) -> {
            if (be instanceof ArcadeCabinetBlockEntity cabinet) cabinet.serverTick();
        };
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (!CabinetInteraction.isCartridgeLike(stack)) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        ArcadeCabinetBlockEntity cabinet = cabinet(level, state, pos);
        // On the client the player is not a ServerPlayer, so the click is claimed without acting.
        // A half with no cabinet entity behind it is handled the same way, and only the server
        // inserts.
        if (cabinet == null || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        return CabinetInteraction.insert(cabinet, serverPlayer, stack);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        ArcadeCabinetBlockEntity cabinet = cabinet(level, state, pos);
        if (cabinet == null || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        // Eject needs both a sneak and an empty main hand. Sneaking while the main hand holds
        // anything that is not a cartridge takes the seat instead.
        return player.isShiftKeyDown() && player.getMainHandItem().isEmpty()
                ? CabinetInteraction.eject(cabinet, serverPlayer)
                : CabinetInteraction.takeSeat(cabinet, serverPlayer);
    }

    private static @Nullable ArcadeCabinetBlockEntity cabinet(Level level, BlockState state, BlockPos pos) {
        // For an upper-half click, lowerPos looks one block down. The result is null when the
        // entity there is not a cabinet.
        return level.getBlockEntity(lowerPos(state, pos)) instanceof ArcadeCabinetBlockEntity c ? c : null;
    }
}
