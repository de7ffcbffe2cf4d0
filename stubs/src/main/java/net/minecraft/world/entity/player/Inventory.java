// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 the hotbar), the selected hotbar slot and the off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps 36 main slots and a separate off-hand stack; add merges into matching stacks, selected
 * slot first, then fills empty slots.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public void setSelectedItem(ItemStack stack) {
        items.set(selected, stack);
    }

    public ItemStack getOffhandItem() {
        return offhand;
    }

    public void setOffhandItem(ItemStack stack) {
        offhand = stack;
    }

    /**
     * Adds the stack: first onto matching stacks (selected slot first), then into empty slots.
     * The given stack shrinks by what went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The off hand is never merged into here, while Minecraft's add tries it right after the
        // selected slot.
        for (int i = -1; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack in = items.get(i < 0 ? selected : i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                int moved = Math.min(stack.getCount(), Math.min(in.getMaxStackSize(), getMaxStackSize()) - in.getCount());
                if (moved > 0) {
                    in.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getMaxStackSize(), getMaxStackSize())));
            }
        }
        return stack.isEmpty();
    }

    /** Adds what fits and drops the rest at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    @Override
    public int getContainerSize() {
        // 36 here, covering the main slots only; Minecraft's inventory also counts the armour and
        // off-hand slots, 41 in all, and reaches them through getItem.
        return INVENTORY_SIZE;
    }

    @Override
    public boolean isEmpty() {
        return offhand.isEmpty() && items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < INVENTORY_SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack in = getItem(slot);
        return in.isEmpty() || amount <= 0 ? ItemStack.EMPTY : in.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return !player.isRemoved();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < INVENTORY_SIZE; i++) items.set(i, ItemStack.EMPTY);
        offhand = ItemStack.EMPTY;
    }
}
