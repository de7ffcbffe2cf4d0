// Stand-in for Minecraft's InventoryMenu: the menu a player has open when no container is: their own 36 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        // Only inventory slots, by inventory index; Minecraft's menu adds crafting, armour and
        // offhand slots, with the hotbar at 36-44.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Hotbar (0-8) to main (9-35) and back. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean hotbar = index < Inventory.SELECTION_SIZE;
        if (!moveItemStackTo(stack, hotbar ? Inventory.SELECTION_SIZE : 0,
                hotbar ? Inventory.INVENTORY_SIZE : Inventory.SELECTION_SIZE, false)) return ItemStack.EMPTY;
        slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return copy;
    }
}
