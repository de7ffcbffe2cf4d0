/*
 * Builds the duplicator's menu. It adds three machine slots, then 27 inventory slots and 9 hotbar
 * slots, plus one synced data slot carrying the copy's progress. The server constructor binds the
 * block entity's real inventory and dataAccess. The client constructor uses a fresh three-slot
 * container and a one-value SimpleContainerData, which the menu sync fills. quickMoveStack moves
 * shift-clicked stacks between the machine and the player's slots. stillValid checks only when a
 * block entity is bound.
 */
package za.co.weldedor.neroarcade.duplicator;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModMenus;

/**
 * The duplicator's menu: the original cartridge, the blanks and the copy, then the player's
 * inventory and hotbar, plus the copy's progress in ticks.
 */
public class DuplicatorMenu extends AbstractContainerMenu {

    /**
     * Menu slots 0 to 2 are the machine. Slots 3 to 38 are the player's 27 inventory slots
     * followed by the 9 hotbar slots.
     */
    public static final int PLAYER_INVENTORY_START = CartridgeDuplicatorBlockEntity.SIZE;

    private final ContainerData data;
    @Nullable
    private final CartridgeDuplicatorBlockEntity duplicator;

    /** Client side: empty slots, no block entity. */
    public DuplicatorMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(CartridgeDuplicatorBlockEntity.SIZE),
                new SimpleContainerData(1), null);
    }

    /** Server side: bound to the duplicator's slots. */
    public DuplicatorMenu(int containerId, Inventory playerInventory, CartridgeDuplicatorBlockEntity duplicator) {
        this(containerId, playerInventory, duplicator.inventory(), duplicator.dataAccess(), duplicator);
    }

    private DuplicatorMenu(int containerId, Inventory playerInventory, Container container, ContainerData data,
            @Nullable CartridgeDuplicatorBlockEntity duplicator) {
        super(ModMenus.CARTRIDGE_DUPLICATOR.get(), containerId);
        // Fails at construction if the container has fewer than three slots, before any slot is
        // bound to it.
        checkContainerSize(container, CartridgeDuplicatorBlockEntity.SIZE);
        this.data = data;
        this.duplicator = duplicator;
        // The order of these addSlot calls fixes menu indices 0, 1 and 2 to ORIGINAL, BLANK and
        // OUTPUT, which quickMoveStack's ranges rely on.
        addSlot(new CartridgeSlot(container, CartridgeDuplicatorBlockEntity.ORIGINAL, 44, 35,
                ModItems.CARTRIDGE.get()));
        addSlot(new CartridgeSlot(container, CartridgeDuplicatorBlockEntity.BLANK, 80, 35,
                ModItems.BLANK_CARTRIDGE.get()));
        addSlot(new CartridgeSlot(container, CartridgeDuplicatorBlockEntity.OUTPUT, 134, 35, null));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // This covers player inventory indices 9 to 35. For example, row 1, column 4 gives
                // inventory index 4 + 9 + 9 = 22, drawn at x 80, y 102.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar is inventory indices 0 to 8, drawn in one row at y 142 below the main
            // grid.
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        // Registers the data's single value for syncing, so the client's SimpleContainerData
        // receives the server's progress.
        addDataSlots(data);
    }

    /** Ticks the running copy has taken, 0 to {@link CartridgeDuplicatorBlockEntity#COPY_TICKS}. */
    public int progress() {
        return data.get(0);
    }

    @Override
    public boolean stillValid(Player player) {
        // A client-side menu has no block entity and always counts as valid. On the server, the
        // standard block-entity check decides whether the menu stays open.
        return duplicator == null || Container.stillValidBlockEntity(duplicator, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // A stack from a machine slot goes to the player's slots; with reverse true, filling
        // starts at the last hotbar slot. A stack from the player goes to range 0 up to OUTPUT
        // exclusive, so only ORIGINAL and BLANK. Each slot's mayPlace picks which one accepts it,
        // and the output is never a target.
        if (index < PLAYER_INVENTORY_START) {
            if (!moveItemStackTo(stack, PLAYER_INVENTORY_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, CartridgeDuplicatorBlockEntity.ORIGINAL,
                CartridgeDuplicatorBlockEntity.OUTPUT, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack empties its slot through setByPlayer; a partly moved one only marks
        // the slot changed. Returning the copy taken before the move reports what was there, while
        // EMPTY reports that nothing moved.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    /** A slot taking only {@code accepts}; with null it only gives (the copy). */
    private static final class CartridgeSlot extends Slot {
        @Nullable
        private final Item accepts;

        CartridgeSlot(Container container, int index, int x, int y, @Nullable Item accepts) {
            super(container, index, x, y);
            this.accepts = accepts;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // With accepts null, the output slot refuses every placement, including shift-clicks,
            // but can still be taken from.
            return accepts != null && stack.is(accepts);
        }
    }
}
