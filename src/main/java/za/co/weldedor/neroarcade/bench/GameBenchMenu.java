package za.co.weldedor.neroarcade.bench;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModMenus;

/**
 * The Game Bench menu, laid out by {@link BenchLayout}. It carries:
 * <ul>
 *   <li>a <b>15-slot rack</b> — 14 chip slots, then the cartridge tray;</li>
 *   <li>the player's inventory and hotbar;</li>
 *   <li>two synced values — {@link #DATA_TESTING}, whether a test is
 *       running, and {@link #DATA_GHOST_MASK}, the chips the current test
 *       consumed, which cannot be picked up until the test ends.</li>
 * </ul>
 */
public class GameBenchMenu extends AbstractContainerMenu {

    /**
     * Indices into the ContainerData. DATA_COUNT must stay one past the highest index, or the data
     * array is too short to hold it.
     */
    public static final int DATA_TESTING = 0;
    /** Bitmask of rack slots the running test consumed (0–13). */
    public static final int DATA_GHOST_MASK = 1;
    public static final int DATA_COUNT = 2;

    /**
     * Rack slots take menu indices 0 to SIZE-1 because they are added first. The 36 player slots
     * follow: 27 main-inventory slots, then 9 hotbar slots.
     */
    public static final int PLAYER_INVENTORY_START = BenchSlots.SIZE;
    public static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 36;

    private final Container container;
    private final ContainerData data;
    @Nullable
    private final GameBenchBlockEntity bench;

    /**
     * Client-side constructor. It uses an empty rack and blank data that the server's synced
     * values fill in. There is no block entity here.
     */
    public GameBenchMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(BenchSlots.SIZE),
                new SimpleContainerData(DATA_COUNT), null);
    }

    public GameBenchMenu(int containerId, Inventory playerInventory, GameBenchBlockEntity bench) {
        this(containerId, playerInventory, bench.inventory(), bench.dataAccess(), bench);
    }

    private GameBenchMenu(int containerId, Inventory playerInventory, Container container,
            ContainerData data, @Nullable GameBenchBlockEntity bench) {
        super(ModMenus.GAME_BENCH.get(), containerId);
        // Throws if the container has fewer than SIZE slots, before any slot can index past its
        // end.
        checkContainerSize(container, BenchSlots.SIZE);
        this.container = container;
        this.data = data;
        this.bench = bench;

        // The order of the addSlot calls sets the menu indices. The chips go first, so chip slot i
        // is both menu index i and container index i.
        for (int index = 0; index < BenchSlots.CHIP_SLOTS; index++) {
            addSlot(new ChipSlot(container, index));
        }
        addSlot(new TraySlot(container));

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 are the main grid. For example, row 1, column 2 maps
                // to 2 + 9 + 9 = 20. The hotbar below uses indices 0 to 8.
                addSlot(new Slot(playerInventory, column + row * 9 + 9,
                        BenchLayout.INVENTORY_X + column * 18,
                        BenchLayout.INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column,
                    BenchLayout.INVENTORY_X + column * 18, 240));
        }

        // Registers the testing flag and ghost mask so the server's values reach the client menu.
        addDataSlots(data);
    }

    /** The 15-slot rack: 14 chips, then the tray. */
    public Container container() {
        return container;
    }

    /** The block entity, or null on a client-side menu. */
    @Nullable
    public GameBenchBlockEntity bench() {
        return bench;
    }

    /** The bench's position, or null on a client-side menu with no block entity. */
    @Nullable
    public BlockPos benchPos() {
        return bench == null ? null : bench.getBlockPos();
    }

    /** Whether a test is underway. */
    public boolean testing() {
        return data.get(DATA_TESTING) != 0;
    }

    /** Bitmask of the chip slots the running test consumed. */
    public int ghostMask() {
        // 0x3fff keeps only the low 14 bits, one per chip slot 0 to 13. Any higher bits are
        // ignored.
        return data.get(DATA_GHOST_MASK) & 0x3fff;
    }

    /** Whether rack slot {@code rackIndex} holds a chip the test consumed; such chips cannot be picked up. */
    public boolean isGhost(int rackIndex) {
        // The chip-slot check comes first, so the tray and indices past 13 are never ghosts.
        return BenchSlots.isChipSlot(rackIndex) && (ghostMask() & (1 << rackIndex)) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client menu has no block entity, so it stays open until the server closes it.
        return bench == null || Container.stillValidBlockEntity(bench, player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (bench != null) {
            bench.onMenuClosed(player);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        // Ghost chips fail mayPickup, so a shift-click cannot pull them out either.
        if (slot == null || !slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        if (index < PLAYER_INVENTORY_START) {
            // With reverse set to true, the rack empties into the end of the range, which is the
            // hotbar, first.
            if (!this.moveItemStackTo(original, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveIntoBench(original)) {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks the original in place. Clearing a slot that is now empty keeps
        // it from holding a zero-count stack.
        if (original.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    /** Moves the stack into the first empty rack slot (chips or tray) that accepts it. */
    private boolean moveIntoBench(ItemStack stack) {
        // Only the first empty slot that accepts the stack is tried. Every rack slot holds one
        // item, so at most one item moves per call.
        for (int index = 0; index < BenchSlots.SIZE; index++) {
            Slot target = this.slots.get(index);
            if (!target.hasItem() && target.mayPlace(stack)) {
                return this.moveItemStackTo(stack, index, index + 1, false);
            }
        }
        return false;
    }

    /**
     * One chip slot: holds a single chip whose module type matches its rack
     * position; a chip the running test consumed cannot be picked up.
     */
    private final class ChipSlot extends Slot {
        private final int rackIndex;

        ChipSlot(Container container, int rackIndex) {
            super(container, rackIndex, BenchLayout.chipX(rackIndex), BenchLayout.chipY(rackIndex));
            this.rackIndex = rackIndex;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            Optional<ArcadeModule> module = ModuleChips.moduleOf(stack);
            // A chip fits only the rack position whose type matches its module's type. A stack
            // with no module is always refused.
            return module.isPresent() && module.get().type() == BenchSlots.typeAt(rackIndex);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPickup(Player player) {
            // A consumed chip stays locked until its bit leaves the ghost mask.
            return !GameBenchMenu.this.isGhost(rackIndex);
        }
    }

    /** The cartridge tray: holds one cartridge or blank cartridge. */
    private static final class TraySlot extends Slot {
        TraySlot(Container container) {
            super(container, BenchSlots.TRAY, BenchLayout.TRAY_X, BenchLayout.TRAY_Y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // The tray takes filled or blank cartridges only, one at a time.
            return stack.is(ModItems.CARTRIDGE.get()) || stack.is(ModItems.BLANK_CARTRIDGE.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
