/*
 * Registers the mod's single creative tab. Its display list has two sources: CONTENTS, which
 * init() fills with nine items, and one chip stack for each registered module, walked in
 * ModuleType declaration order. The displayItems callback reads both sources each time the tab's
 * contents are built, so modules registered after this class loads still appear. If init() has not
 * run, the tab shows only the chips.
 */
package za.co.weldedor.neroarcade.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/**
 * The creative tab: the items in {@link #CONTENTS}, followed by one module chip for every
 * registered module.
 */
public final class ModCreativeTab {

    public static final RegistrationProvider<CreativeModeTab> TABS =
            RegistrationProvider.get(Registries.CREATIVE_MODE_TAB, "neroarcade");

    /**
     * Holds suppliers rather than items, so each item is resolved only when the tab builds its
     * list, which happens after registration.
     */
    private static final List<Supplier<? extends ItemLike>> CONTENTS = new ArrayList<>();

    /**
     * Placed in the top row at column 0; the icon supplier creates a new cartridge stack each time
     * it is asked.
     */
    public static final RegistryEntry<CreativeModeTab> NEROARCADE =
            TABS.register(
                    "neroarcade",
                    key ->
                            CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                                    .title(Component.translatable("itemGroup.neroarcade"))
                                    .icon(() -> new ItemStack(ModItems.CARTRIDGE.get()))
                                    .displayItems(
                                            (params, output) -> {
                                                // Items are offered in insertion order, so the order
                                                // of add calls is the order shown in the tab.
                                                CONTENTS.forEach(s -> output.accept(s.get()));
                                                // One chip per module, grouped by module type.
                                                for (ModuleType type : ModuleType.values()) {
                                                    for (ArcadeModule module :
                                                            ModuleRegistry.byType(type)) {
                                                        // A chip stack is built for each module, so a type
                                                        // with no modules adds nothing.
                                                        output.accept(ModuleChips.stackFor(module));
                                                    }
                                                }
                                            })
                                    .build());

    private ModCreativeTab() {}

    /** Adds an item to the tab's display list. */
    public static void add(Supplier<? extends ItemLike> item) {
        // No duplicate check: adding the same supplier twice lists the item twice.
        CONTENTS.add(item);
    }

    /** Fills the tab's display list once; later calls do nothing. */
    public static void init() {
        // The guard checks emptiness rather than a flag. The first call adds nine entries, but if
        // anything was added through add() before init, init adds none of the defaults.
        if (!CONTENTS.isEmpty()) {
            return;
        }
        add(ModItems.ARCADE_CABINET);
        add(ModItems.GAME_BENCH);
        add(ModItems.CARTRIDGE_DUPLICATOR);
        add(ModItems.ARCADE_EXCHANGE);
        add(ModItems.MARQUEE_SCREEN);
        add(ModItems.LINK_BUS);
        add(ModItems.LINK_CABLE);
        add(ModItems.BLANK_CARTRIDGE);
        add(ModItems.BLANK_CHIP);
    }
}
