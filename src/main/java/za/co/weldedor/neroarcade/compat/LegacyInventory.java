/*
 * Copies a container's slots into a compound tag and back through ContainerHelper. Both directions
 * use a list sized to the container's slot count, so list index and slot number always match.
 */
package za.co.weldedor.neroarcade.compat;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public final class LegacyInventory {
    private LegacyInventory() {
    }

    public static void save(CompoundTag tag, Container inventory) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(inventory.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < items.size(); slot++) {
            // Each slot is copied by index, so the list passed to ContainerHelper has one entry
            // per container slot.
            items.set(slot, inventory.m_8020_(slot));
        }
        ContainerHelper.m_18973_(tag, items);
    }

    public static void load(CompoundTag tag, Container inventory) {
        NonNullList<ItemStack> items = NonNullList.m_122780_(inventory.m_6643_(), ItemStack.f_41583_);
        // The list starts filled with ItemStack.f_41583_, so any slot the tag does not supply
        // keeps that default after this read.
        ContainerHelper.m_18980_(tag, items);
        for (int slot = 0; slot < items.size(); slot++) {
            // Only slots that fail this check are written, so other slots keep whatever the
            // container already held.
            if (!items.get(slot).m_41619_()) {
                inventory.m_6836_(slot, items.get(slot));
            }
        }
    }
}
