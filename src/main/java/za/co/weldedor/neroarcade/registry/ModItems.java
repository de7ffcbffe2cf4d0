/*
 * Registers four standalone items and one block item for each of the seven blocks. block() builds
 * every block item in the same way: it wraps the ModBlocks entry in an ArcadeBlockItem, takes its
 * name from the block's translation key, and gives it a tooltip key formed from the name. Entries
 * are created as the static fields initialize, and init() only triggers that.
 */
package za.co.weldedor.neroarcade.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import za.co.weldedor.neroarcade.item.ArcadeBlockItem;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.item.ModuleChipItem;
import za.co.weldedor.neroarcade.item.TooltipItem;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/** Item registrations and block items. */
public final class ModItems {

    public static final RegistrationProvider<Item> ITEMS =
            RegistrationProvider.get(Registries.ITEM, "neroarcade");

    /**
     * Chips stack up to 16.
     */
    public static final RegistryEntry<Item> MODULE_CHIP =
            ITEMS.register(
                    "module_chip",
                    key -> new ModuleChipItem(new Item.Properties().setId(key).stacksTo(16)));

    /**
     * Maximum stack size of 1, so each cartridge sits in its own slot.
     */
    public static final RegistryEntry<Item> CARTRIDGE =
            ITEMS.register(
                    "cartridge",
                    key -> new CartridgeItem(new Item.Properties().setId(key).stacksTo(1)));

    public static final RegistryEntry<Item> BLANK_CARTRIDGE =
            ITEMS.register(
                    "blank_cartridge",
                    key ->
                            new TooltipItem(
                                    new Item.Properties().setId(key).stacksTo(16),
                                    "item.neroarcade.blank_cartridge.tooltip"));

    /**
     * No stacksTo call, so this keeps the default maximum stack size of 64.
     */
    public static final RegistryEntry<Item> BLANK_CHIP =
            ITEMS.register(
                    "blank_chip",
                    key ->
                            new TooltipItem(
                                    new Item.Properties().setId(key),
                                    "item.neroarcade.blank_chip.tooltip"));

    /**
     * The item name matches the block name; the tooltip key built here is
     * "block.neroarcade.arcade_cabinet.tooltip".
     */
    public static final RegistryEntry<BlockItem> ARCADE_CABINET = block("arcade_cabinet", ModBlocks.ARCADE_CABINET);

    public static final RegistryEntry<BlockItem> GAME_BENCH = block("game_bench", ModBlocks.GAME_BENCH);

    public static final RegistryEntry<BlockItem> CARTRIDGE_DUPLICATOR =
            block("cartridge_duplicator", ModBlocks.CARTRIDGE_DUPLICATOR);

    public static final RegistryEntry<BlockItem> ARCADE_EXCHANGE =
            block("arcade_exchange", ModBlocks.ARCADE_EXCHANGE);

    public static final RegistryEntry<BlockItem> MARQUEE_SCREEN =
            block("marquee_screen", ModBlocks.MARQUEE_SCREEN);

    public static final RegistryEntry<BlockItem> LINK_BUS = block("link_bus", ModBlocks.LINK_BUS);

    public static final RegistryEntry<BlockItem> LINK_CABLE = block("link_cable", ModBlocks.LINK_CABLE);

    /**
     * Private because the class holds only static registrations.
     */
    private ModItems() {}

    /**
     * block.get() runs inside the factory, so the block must already be registered when the item
     * factory is called.
     */
    private static RegistryEntry<BlockItem> block(String name, Supplier<Block> block) {
        // useBlockDescriptionPrefix gives the item the block's translation key; for "link_bus"
        // that is "block.neroarcade.link_bus", with the tooltip at
        // "block.neroarcade.link_bus.tooltip".
        return ITEMS.register(
                name,
                key ->
                        new ArcadeBlockItem(
                                block.get(),
                                new Item.Properties().setId(key).useBlockDescriptionPrefix(),
                                "block.neroarcade." + name + ".tooltip"));
    }

    /** Loads the class, which registers its entries. */
    public static void init() {
        // Intentionally empty. The class object exists once the loader references it.
    }
}
