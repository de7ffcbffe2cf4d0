/*
 * Registers one block-entity type for each of six machine blocks under the "neroarcade" namespace;
 * the link cable gets none. Each factory fetches its block from the matching ModBlocks entry only
 * when the factory is called, so that block must be registered by then. Entries are created as the
 * static fields initialize, and init() exists only to trigger that.
 */
package za.co.weldedor.neroarcade.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import za.co.weldedor.neroarcade.bench.GameBenchBlockEntity;
import za.co.weldedor.neroarcade.bus.LinkBusBlockEntity;
import za.co.weldedor.neroarcade.bus.MarqueeScreenBlockEntity;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.duplicator.CartridgeDuplicatorBlockEntity;
import za.co.weldedor.neroarcade.exchange.ArcadeExchangeBlockEntity;
import za.co.weldedor.nerolandcore.registry.BlockEntityTypeCompat;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/** Block-entity types. */
public final class ModBlockEntities {

    /**
     * Every field below registers through this provider, in the order the static initializers run,
     * which is top to bottom.
     */
    public static final RegistrationProvider<BlockEntityType<?>> BLOCK_ENTITIES =
            RegistrationProvider.get(Registries.BLOCK_ENTITY_TYPE, "neroarcade");

    /**
     * The key parameter goes unused; the type is bound to its single valid block, and
     * ModBlocks.ARCADE_CABINET.get() is evaluated inside the lambda, not when this field is
     * initialized.
     */
    public static final RegistryEntry<BlockEntityType<ArcadeCabinetBlockEntity>> ARCADE_CABINET =
            BLOCK_ENTITIES.register(
                    "arcade_cabinet",
                    key ->
                            BlockEntityTypeCompat.create(
                                    ArcadeCabinetBlockEntity::new, ModBlocks.ARCADE_CABINET.get()));

    public static final RegistryEntry<BlockEntityType<GameBenchBlockEntity>> GAME_BENCH =
            BLOCK_ENTITIES.register(
                    "game_bench",
                    key ->
                            BlockEntityTypeCompat.create(
                                    GameBenchBlockEntity::new, ModBlocks.GAME_BENCH.get()));

    /**
     * Same pattern as the others: the constructor reference builds the entity and the block passed
     * is the only one this type accepts.
     */
    public static final RegistryEntry<BlockEntityType<LinkBusBlockEntity>> LINK_BUS =
            BLOCK_ENTITIES.register(
                    "link_bus",
                    key -> BlockEntityTypeCompat.create(LinkBusBlockEntity::new, ModBlocks.LINK_BUS.get()));

    public static final RegistryEntry<BlockEntityType<MarqueeScreenBlockEntity>> MARQUEE_SCREEN =
            BLOCK_ENTITIES.register(
                    "marquee_screen",
                    key ->
                            BlockEntityTypeCompat.create(
                                    MarqueeScreenBlockEntity::new, ModBlocks.MARQUEE_SCREEN.get()));

    /**
     * The duplicator's type is bound to the duplicator block alone, so placing another block
     * cannot create this entity.
     */
    public static final RegistryEntry<BlockEntityType<CartridgeDuplicatorBlockEntity>>
            CARTRIDGE_DUPLICATOR =
                    BLOCK_ENTITIES.register(
                            "cartridge_duplicator",
                            key ->
                                    BlockEntityTypeCompat.create(
                                            CartridgeDuplicatorBlockEntity::new,
                                            ModBlocks.CARTRIDGE_DUPLICATOR.get()));

    public static final RegistryEntry<BlockEntityType<ArcadeExchangeBlockEntity>> ARCADE_EXCHANGE =
            BLOCK_ENTITIES.register(
                    "arcade_exchange",
                    key ->
                            BlockEntityTypeCompat.create(
                                    ArcadeExchangeBlockEntity::new, ModBlocks.ARCADE_EXCHANGE.get()));

    /**
     * Private because the class holds only static registrations.
     */
    private ModBlockEntities() {}

    /**
     * Calling this forces static initialization, which runs every register call above; later calls
     * do nothing more, since a class initializes once.
     */
    public static void init() {
        // Reference class loading registers the entries in the provider.
    }
}
