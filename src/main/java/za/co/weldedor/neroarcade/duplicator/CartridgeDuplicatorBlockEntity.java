/*
 * Runs a three-slot copying machine from the server tick. serverTick checks the slots on each tick
 * and advances progress. When progress reaches COPY_TICKS it consumes one blank and writes a
 * one-count copy of the original into the output. The inventory's change hook marks this block
 * entity changed, so saveAdditional persists the slots; progress is never written. DuplicatorMenu
 * reads progress through dataAccess and syncs it to the client. The block-state flags are
 * recomputed at the end of every tick but written to the level only when they differ.
 */
package za.co.weldedor.neroarcade.duplicator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModSounds;

/**
 * The Cartridge Duplicator: with a cartridge in {@link #ORIGINAL}, a blank in {@link #BLANK}
 * and {@link #OUTPUT} empty, it copies for {@link #COPY_TICKS} ticks, then one blank becomes an
 * exact copy of the cartridge in {@link #OUTPUT}. The block's {@code COPYING} state is true
 * meanwhile; {@code ORIGINAL} and {@code BLANK} show which slots are filled.
 */
public class CartridgeDuplicatorBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * The menu adds its first three slots in this index order, so menu slots 0 to 2 line up with
     * these container indices.
     */
    public static final int ORIGINAL = 0;
    public static final int BLANK = 1;
    public static final int OUTPUT = 2;
    public static final int SIZE = 3;

    /** How long one copy takes; the client's progress bar fills over the same time. */
    public static final int COPY_TICKS = 60;

    /**
     * Forwarding setChanged to the block entity means any slot change, including one made through
     * the menu, marks the block entity changed so the items get saved.
     */
    private final SimpleContainer inventory = new SimpleContainer(SIZE) {
        @Override
        public void setChanged() {
            super.setChanged();
            CartridgeDuplicatorBlockEntity.this.setChanged();
        }
    };

    /**
     * Exposes a single value, progress. get ignores the index because getCount is 1, so index 0 is
     * the only one the menu asks for.
     */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return progress;
        }

        @Override
        public void set(int index, int value) {
            // read-only, server to client
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    /** Ticks the running copy has taken; 0 when idle. */
    private int progress;

    public CartridgeDuplicatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CARTRIDGE_DUPLICATOR.get(), pos, state);
    }

    public SimpleContainer inventory() {
        return inventory;
    }

    public ContainerData dataAccess() {
        return dataAccess;
    }

    private boolean canCopy() {
        return inventory.getItem(ORIGINAL).is(ModItems.CARTRIDGE.get())
                && inventory.getItem(BLANK).is(ModItems.BLANK_CARTRIDGE.get())
                && inventory.getItem(OUTPUT).isEmpty();
    }

    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // A missing original or blank, or a filled output, resets progress to 0. Pulling a
        // cartridge mid-copy therefore discards the run instead of pausing it.
        if (!canCopy()) {
            progress = 0;
        } else if (++progress == 1) {
            serverLevel.playSound(null, worldPosition, ModSounds.get("duplicator.spin").get(),
                    SoundSource.BLOCKS, 0.8f, 1.0f);
        } else if (progress >= COPY_TICKS) {
            // progress is reset before the slots change. shrink(1) works on the blank slot's own
            // stack, so 5 blanks become 4. copyWithCount(1) leaves the original in place. With the
            // output now filled, canCopy fails on the next tick until the copy is taken.
            progress = 0;
            inventory.getItem(BLANK).shrink(1);
            inventory.setItem(OUTPUT, inventory.getItem(ORIGINAL).copyWithCount(1));
        }
        BlockState state = getBlockState();
        // progress > 0 drives COPYING. Comparing with != works because setValue returns the shared
        // state instance, so an unchanged state is the same object and no block update is sent.
        BlockState wanted = state.setValue(ArcadeBlockProperties.COPYING, progress > 0)
                .setValue(ArcadeBlockProperties.ORIGINAL, !inventory.getItem(ORIGINAL).isEmpty())
                .setValue(ArcadeBlockProperties.BLANK, !inventory.getItem(BLANK).isEmpty());
        if (wanted != state) {
            serverLevel.setBlock(worldPosition, wanted, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Every non-empty stack is dropped at the block's centre. The container is then cleared so
        // the same items are not dropped again or saved.
        if (level != null) {
            for (ItemStack stack : inventory.getItems()) {
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
                }
            }
            inventory.clearContent();
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.neroarcade.cartridge_duplicator");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new DuplicatorMenu(containerId, playerInventory, this);
    }

    /**
     * Only the slot items are written, so a reloaded duplicator starts any copy over from 0.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory.getItems());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first makes slots that were empty in the saved data end up empty, rather than
        // keeping whatever stack they held before the load.
        inventory.clearContent();
        ContainerHelper.loadAllItems(input, inventory.getItems());
    }
}
