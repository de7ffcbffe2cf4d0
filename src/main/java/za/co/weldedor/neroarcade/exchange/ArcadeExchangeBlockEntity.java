package za.co.weldedor.neroarcade.exchange;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.registry.ModBlockEntities;

/** The exchange kiosk. The listing board is synced to clients through the block-update tag
 *  whenever the exchange version changes; browsing state lives per player on the menu. A
 *  legacy one-slot tray is still loaded from old saves and dropped into the world on the
 *  next open or when the block is removed. */
public class ArcadeExchangeBlockEntity extends BlockEntity implements MenuProvider {
    /** The retired blank tray, kept only so its contents can be given back. */
    private final SimpleContainer legacyTray = new SimpleContainer(1);

    /** Server ticks between checks of the exchange version; a changed version triggers a
     *  client sync of the board. */
    public static final int CHECK_TICKS = 40;

    private static final String KEY_BOARD = "kiosk_board";

    /** Last exchange version pushed to clients; -1 until the first check (which pushes). */
    private int sentVersion = -1;

    /** CLIENT ONLY: the board as last received from the server. */
    private List<KioskBoard.Line> clientBoard = List.of();

    public ArcadeExchangeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCADE_EXCHANGE.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.neroarcade.arcade_exchange");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        dropLegacy(worldPosition); // opening drains the retired tray; no-op once empty
        return new ExchangeMenu(id, inv, this);
    }

    /** Drops any leftover tray item before the block goes away. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.preRemoveSideEffects(pos, state);
        dropLegacy(pos);
    }

    /** Drops the retired tray's item into the world above the kiosk so nothing is lost.
     *  Called on every kiosk open and before the block is removed. No-op on the client and
     *  once the tray is empty. */
    private void dropLegacy(BlockPos pos) {
        if (level == null || level.isClientSide()) {
            return;
        }
        ItemStack loose = legacyTray.getItem(0);
        if (!loose.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, loose);
            legacyTray.clearContent();
            setChanged();
        }
    }

    /** Server tick: every {@link #CHECK_TICKS} ticks, compares the exchange version with the
     *  one last sent and sends a block update (carrying the board) when it changed. */
    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel) || serverLevel.getGameTime() % CHECK_TICKS != 0L) {
            return;
        }
        int version = ExchangeStore.get(serverLevel.getServer()).version();
        if (version != sentVersion) {
            sentVersion = version;
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** CLIENT ONLY: the board the server last pushed. */
    public List<KioskBoard.Line> clientBoard() {
        return clientBoard;
    }

    /** The current board as a block-update payload; empty when not on the server. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (level instanceof ServerLevel serverLevel) {
            List<KioskBoard.Line> board = KioskBoard.of(ExchangeStore.get(serverLevel.getServer()).browse());
            KioskBoard.LIST_CODEC.encodeStart(NbtOps.INSTANCE, board).result()
                    .ifPresent(wire -> tag.put(KEY_BOARD, wire));
        }
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The tray is saved only while it still holds something.
        if (!legacyTray.isEmpty()) {
            ContainerHelper.saveAllItems(output, legacyTray.getItems());
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        legacyTray.clearContent();
        ContainerHelper.loadAllItems(input, legacyTray.getItems());

        // The board arrives with the update tag; without it the board is empty.
        clientBoard = input.read(KEY_BOARD, KioskBoard.LIST_CODEC).orElse(List.of());
    }
}
