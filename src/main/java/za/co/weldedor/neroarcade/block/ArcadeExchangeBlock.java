/*
 * A two-high kiosk block whose lower half holds an ArcadeExchangeBlockEntity, which ticks only on
 * the server. Using either half on the server opens that entity as a menu. If the player's open
 * container is then an ExchangeMenu, it is passed to ExchangeActions.opened. Every use returns
 * SUCCESS, on both sides.
 */
package za.co.weldedor.neroarcade.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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

import za.co.weldedor.neroarcade.exchange.ArcadeExchangeBlockEntity;
import za.co.weldedor.neroarcade.exchange.ExchangeActions;
import za.co.weldedor.neroarcade.exchange.ExchangeMenu;

/** The Arcade Exchange kiosk, two blocks tall. Use opens the kiosk on its first browse page. */
public class ArcadeExchangeBlock extends TwoHighBlock implements EntityBlock {

    public ArcadeExchangeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ArcadeBlockProperties.BY_BLOCK.get("arcade_exchange").toArray(Property[]::new));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half has no entity; useWithoutItem reaches the lower one through lowerPos.
        return isLower(state) ? new ArcadeExchangeBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The ticker exists only server-side; other entity types passed in are ignored.
        return level.isClientSide() ? null : (l, p, s, be) -> {
            if (be instanceof ArcadeExchangeBlockEntity kiosk) kiosk.serverTick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The ServerPlayer pattern keeps the client from opening anything. Both halves resolve to
        // the same kiosk entity.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(lowerPos(state, pos)) instanceof ArcadeExchangeBlockEntity kiosk) {
            serverPlayer.openMenu(kiosk);
            // opened runs only if the player's container after openMenu is an ExchangeMenu;
            // otherwise it is skipped.
            if (serverPlayer.containerMenu instanceof ExchangeMenu menu) {
                ExchangeActions.opened(serverPlayer, menu);
            }
        }
        // The click is consumed on both sides, even when no menu opened.
        return InteractionResult.SUCCESS;
    }
}
