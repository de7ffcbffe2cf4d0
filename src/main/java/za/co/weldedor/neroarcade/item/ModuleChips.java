package za.co.weldedor.neroarcade.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.registry.ModDataComponents;
import za.co.weldedor.neroarcade.registry.ModItems;

/**
 * Module-chip construction and the shared read path from a stack to a module.
 */
public final class ModuleChips {
    private ModuleChips() {}

    /**
     * @return a one-count stack carrying {@code module}, tinted by its slot colour
     */
    public static ItemStack stackFor(ArcadeModule module) {
        ItemStack stack = new ItemStack(ModItems.MODULE_CHIP.get());
        ModDataComponents.writeModule(stack, module.id());
        stack.set(DataComponents.CUSTOM_MODEL_DATA, modelData(module.type()));
        return stack;
    }

    /**
     * The model data every chip of a slot group shares: the type's key as a
     * string and its colour as {@code custom_model_data} colour 0.
     */
    public static CustomModelData modelData(ModuleType type) {
        return new CustomModelData(List.of(), List.of(), List.of(type.key()), List.of(type.colour));
    }

    /**
     * @return the module id written on {@code stack}, empty for any other stack
     */
    public static Optional<Identifier> idOf(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(ModItems.MODULE_CHIP.get())) return Optional.empty();
        return Optional.ofNullable(ModDataComponents.readModule(stack));
    }

    /**
     * @return the live module behind {@code stack} - absent for non-chips <em>and</em>
     *         for chips naming an unregistered module
     */
    public static Optional<ArcadeModule> moduleOf(ItemStack stack) {
        return idOf(stack).flatMap(ModuleRegistry::get);
    }
}
