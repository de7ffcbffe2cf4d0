package za.co.weldedor.neroarcade.registry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.item.StoredCartridge;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/**
 * The mod's data components -- one ID per stored value.
 *
 * <p>Component IDs are persisted on items: renaming them strands data in existing worlds.
 */
public final class ModDataComponents {

    private static final RegistrationProvider<DataComponentType<?>> COMPONENTS =
            RegistrationProvider.get(Registries.DATA_COMPONENT_TYPE, "neroarcade");

    private static final RegistryEntry<DataComponentType<Identifier>> MODULE_ID =
            COMPONENTS.register(
                    "module_id",
                    key -> DataComponentType.<Identifier>builder().persistent(Identifier.CODEC).build());

    private static final RegistryEntry<DataComponentType<StoredCartridge>> GAME_DEF =
            COMPONENTS.register(
                    "game_def",
                    key ->
                            DataComponentType.<StoredCartridge>builder()
                                    .persistent(StoredCartridge.CODEC)
                                    .build());

    private ModDataComponents() {}

    /** Stores a game definition on the stack. */
    public static void writeGame(ItemStack stack, StoredCartridge cartridge) {
        stack.set(GAME_DEF.get(), cartridge);
    }

    /** The game definition on the stack, or null when it has none. */
    @Nullable
    public static StoredCartridge readGame(ItemStack stack) {
        return stack.get(GAME_DEF.get());
    }

    /** Stores a module id on the stack. */
    public static void writeModule(ItemStack stack, Identifier module) {
        stack.set(MODULE_ID.get(), module);
    }

    /** The module a stack answers to, or null when it has none. */
    @Nullable
    public static Identifier readModule(ItemStack stack) {
        return stack.get(MODULE_ID.get());
    }

    /** Loads the class, which registers its entries. */
    public static void init() {
        // Intentionally empty. The class object exists once the loader references it.
    }
}
