/*
 * Registers the mod's seven blocks through one provider. Six of them start from hardware(), which
 * gives black map color, hardness 3.0, blast resistance 6.0, metal sound and no occlusion. Each
 * factory may then add its own light or push settings. The link cable builds lighter properties of
 * its own. Each factory receives its registry key and passes it to setId, so the properties carry
 * the block's id.
 */
package za.co.weldedor.neroarcade.registry;

import java.util.function.Function;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import za.co.weldedor.neroarcade.block.ArcadeCabinetBlock;
import za.co.weldedor.neroarcade.block.ArcadeExchangeBlock;
import za.co.weldedor.neroarcade.block.CartridgeDuplicatorBlock;
import za.co.weldedor.neroarcade.block.GameBenchBlock;
import za.co.weldedor.neroarcade.block.LinkBusBlock;
import za.co.weldedor.neroarcade.block.LinkCableBlock;
import za.co.weldedor.neroarcade.block.MarqueeScreenBlock;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/** Block registrations. Each factory receives its registry key for the block properties. */
public final class ModBlocks {

    /**
     * Provider bound to the block registry and the "neroarcade" namespace; the other registry
     * classes reach these blocks through the entries it returns.
     */
    public static final RegistrationProvider<Block> BLOCKS =
            RegistrationProvider.get(Registries.BLOCK, "neroarcade");

    /**
     * Light level is computed per block state by ArcadeCabinetBlock::lightOf, and IMMOVEABLE stops
     * pistons from pushing the cabinet.
     */
    public static final RegistryEntry<Block> ARCADE_CABINET =
            register(
                    "arcade_cabinet",
                    key ->
                            new ArcadeCabinetBlock(
                                    hardware(key)
                                            .lightLevel(ArcadeCabinetBlock::lightOf)
                                            .pushReaction(PushReaction.IMMOVEABLE)));

    public static final RegistryEntry<Block> GAME_BENCH =
            register("game_bench", key -> new GameBenchBlock(hardware(key)));

    public static final RegistryEntry<Block> CARTRIDGE_DUPLICATOR =
            register("cartridge_duplicator", key -> new CartridgeDuplicatorBlock(hardware(key)));

    /**
     * Also IMMOVEABLE, so pistons cannot push it out of place.
     */
    public static final RegistryEntry<Block> ARCADE_EXCHANGE =
            register(
                    "arcade_exchange",
                    key -> new ArcadeExchangeBlock(hardware(key).pushReaction(PushReaction.IMMOVEABLE)));

    /**
     * Constant light level 7 for every state of the block.
     */
    public static final RegistryEntry<Block> MARQUEE_SCREEN =
            register(
                    "marquee_screen",
                    key -> new MarqueeScreenBlock(hardware(key).lightLevel(state -> 7)));

    public static final RegistryEntry<Block> LINK_BUS =
            register("link_bus", key -> new LinkBusBlock(hardware(key)));

    /**
     * The single-argument strength(0.5F) sets both hardness and blast resistance to 0.5, so the
     * cable breaks far faster than the metal machines; wool sound and cyan map color set it apart
     * from them.
     */
    public static final RegistryEntry<Block> LINK_CABLE =
            register(
                    "link_cable",
                    key ->
                            new LinkCableBlock(
                                    BlockBehaviour.Properties.of()
                                            .setId(key)
                                            .mapColor(MapColor.COLOR_CYAN)
                                            .strength(0.5F)
                                            .noOcclusion()
                                            .sound(SoundType.WOOL)));

    private ModBlocks() {}

    /**
     * Thin delegate that keeps each field declaration short; it adds no logic beyond the
     * provider's register.
     */
    private static RegistryEntry<Block> register(
            String name, Function<ResourceKey<Block>, Block> factory) {
        return BLOCKS.register(name, factory);
    }

    /** Shared properties of the metal machine blocks. */
    private static BlockBehaviour.Properties hardware(ResourceKey<Block> key) {
        // Builds a fresh Properties object on each call, so one block's chained changes, such as
        // the cabinet's light level, never reach another block. noOcclusion keeps the block from
        // hiding the faces of neighbouring blocks.
        return BlockBehaviour.Properties.of()
                .setId(key)
                .mapColor(MapColor.COLOR_BLACK)
                .strength(3.0F, 6.0F)
                .noOcclusion()
                .sound(SoundType.METAL);
    }

    /**
     * Forces static initialization, which registers every entry above once.
     */
    public static void init() {
        // Reference class loading registers the entries in the provider.
    }
}
