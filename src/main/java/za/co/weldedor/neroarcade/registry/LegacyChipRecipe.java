/*
 * Wraps a vanilla shapeless recipe together with a module id and rebuilds it so the crafted result
 * is that module's chip. The serializer is registered when the class initializes. Its codec stores
 * the wrapped recipe under "recipe" and the id under "module". The network reader and writer send
 * the vanilla recipe first and the id second, so the two must keep the same order.
 */
package za.co.weldedor.neroarcade.registry;

import com.google.gson.JsonSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;

import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class LegacyChipRecipe extends ShapelessRecipe {
    private static final RecipeSerializer<ShapelessRecipe> VANILLA = RecipeSerializer.f_44077_;
    private static final RegistrationProvider.RegistryEntry<RecipeSerializer<LegacyChipRecipe>> SERIALIZER =
            RegistrationProvider.get(Registries.f_256764_, "neroarcade")
                    .register("chip_shapeless", key -> new Serializer());
    private final ShapelessRecipe recipe;
    private final ResourceLocation module;

    private LegacyChipRecipe(ShapelessRecipe recipe, ResourceLocation module) {
        // Everything except the result comes from the wrapped recipe. Because chip() can throw,
        // decoding or reading a recipe fails when the output is not a module chip or the id is
        // unknown.
        super(recipe.m_6076_(), recipe.m_245232_(), chip(recipe, module), recipe.m_7527_());
        // The untouched recipe is kept so that the codec and the network writer send it back out
        // exactly as it was read.
        this.recipe = recipe;
        this.module = module;
    }

    // Swaps the recipe's module chip result for the chip of the given module, keeping its count.
    private static ItemStack chip(ShapelessRecipe recipe, ResourceLocation id) {
        ItemStack result = recipe.m_8043_(RegistryAccess.f_243945_);
        if (!result.m_150930_(ModItems.MODULE_CHIP.get())) {
            throw new JsonSyntaxException("A module recipe must output a module chip");
        }
        // For example, a recipe that outputs 3 module chips with module "x" yields a stack of x's
        // chip with count 3.
        ItemStack chip = ModuleChips.stackFor(ModuleRegistry.get(id)
                .orElseThrow(() -> new JsonSyntaxException("Unknown arcade module: " + id)));
        chip.m_41764_(result.m_41613_());
        return chip;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER.get();
    }

    /**
     * The body is empty, but calling it forces class initialization, which runs the SERIALIZER
     * registration above.
     */
    static void init() {
    }

    private static final class Serializer implements RecipeSerializer<LegacyChipRecipe> {
        @Override
        public Codec<LegacyChipRecipe> m_292673_() {
            return RecordCodecBuilder.create(instance -> instance.group(
                    VANILLA.m_292673_().fieldOf("recipe").forGetter(r -> r.recipe),
                    ResourceLocation.f_135803_.fieldOf("module").forGetter(r -> r.module)
            ).apply(instance, LegacyChipRecipe::new));
        }

        @Override
        public LegacyChipRecipe m_8005_(FriendlyByteBuf buf) {
            // The read order must match m_6178_: the vanilla recipe first, then the module id.
            return new LegacyChipRecipe(VANILLA.m_8005_(buf), buf.m_130281_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, LegacyChipRecipe recipe) {
            VANILLA.m_6178_(buf, recipe.recipe);
            buf.m_130085_(recipe.module);
        }
    }
}
