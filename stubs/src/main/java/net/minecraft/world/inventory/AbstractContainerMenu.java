// Stand-in for Minecraft's AbstractContainerMenu: the slots and data a player works with while a container is open.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final @Nullable MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    /** Every data value, in the order the data sets were added (what a client copy is kept in step with). */
    public int[] getDataValues() {
        return dataSlots.stream().flatMapToInt(d -> IntStream.range(0, d.getCount()).map(d::get)).toArray();
    }

    public void setData(int id, int value) {
        for (ContainerData d : dataSlots) {
            if (id < d.getCount()) {
                d.set(id, value);
                return;
            }
            id -= d.getCount();
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** On close: the stack on the cursor goes back to the player. */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            if (player.isRemoved()) player.drop(carried, false);
            else player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives every stack of the container back to the player (dropped if the player has left). */
    protected void clearContainer(Player player, Container container) {
        boolean gone = player.isRemoved() || player instanceof ServerPlayer sp && sp.hasDisconnected();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (gone) player.drop(stack, false);
            else player.getInventory().placeItemBackInInventory(stack);
        }
        container.setChanged();
    }

    /**
     * Moves the stack into slots {@code [start, end)} (backwards when {@code reverse}): first onto matching
     * stacks, then into the first empty slot that accepts it. The stack shrinks by what moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack in = slot.getItem();
                if (!in.isEmpty() && ItemStack.isSameItemSameComponents(stack, in)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        in.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /**
     * A click on a slot. PICKUP: button 0 picks up, puts down, merges or swaps the whole stack; button 1 half
     * a stack or a single item. QUICK_MOVE: {@link #quickMoveStack}. Slot -999 (outside) drops the carried stack.
     */
    public void clicked(int slotIndex, int button, ClickType type, Player player) {
        if (slotIndex == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotIndex);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotIndex);
            }
            return;
        }
        ItemStack in = slot.getItem();
        if (in.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = slot.remove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(in, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack held = carried;
                    carried = in;
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(in, carried)) {
                int n = Math.min(in.getCount(), carried.getMaxStackSize() - carried.getCount());
                if (n > 0) carried.grow(slot.remove(n).getCount());
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
        slot.setChanged();
    }
}
