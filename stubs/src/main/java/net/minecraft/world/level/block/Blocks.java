// Stand-in for Minecraft's Blocks: the vanilla blocks the mod places, registered under minecraft ids.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {}

    /**
     * Air is a plain replaceable Block in this stub, unlike Minecraft, where air is an AirBlock
     * with no collision and no loot table.
     */
    public static final Block AIR = register("air", p -> new Block(p.replaceable()));
    public static final Block GLASS = register("glass", Block::new);
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new);
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new);
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new);
    public static final Block LIGHT = register("light", p -> new LightBlock(p.replaceable()));
    public static final Block DARK_OAK_SIGN = register("dark_oak_sign", StandingSignBlock::new);

    /** Loads this class, which registers the blocks above. */
    public static void bootStrap() {
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key)));
    }
}
