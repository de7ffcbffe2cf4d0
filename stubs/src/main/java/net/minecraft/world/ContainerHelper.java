// Stand-in for Minecraft's ContainerHelper: saves and loads a list of stacks as an "Items" list of slot + stack.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import java.util.ArrayList;
import java.util.List;

public final class ContainerHelper {
    private ContainerHelper() {}

    private record SlotStack(int slot, ItemStack stack) {
        static final Codec<SlotStack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("Slot").forGetter(SlotStack::slot),
                ItemStack.CODEC.fieldOf("item").forGetter(SlotStack::stack)
        ).apply(i, SlotStack::new));
    }

    /** Writes the non-empty stacks with their slot numbers. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        List<SlotStack> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) out.add(new SlotStack(i, items.get(i)));
        }
        output.store("Items", SlotStack.CODEC.listOf(), out);
    }

    /** Puts each saved stack back into its slot; slots not saved are left as they are. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (SlotStack s : input.read("Items", SlotStack.CODEC.listOf()).orElse(List.of())) {
            if (s.slot() >= 0 && s.slot() < items.size()) items.set(s.slot(), s.stack());
        }
    }

    static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }
}
