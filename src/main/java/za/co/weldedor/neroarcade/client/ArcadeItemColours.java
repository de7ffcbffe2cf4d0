/*
 * Maps an item stack and tint layer to an opaque colour. `colour` forces full alpha over whatever
 * `rgb` picks. Cartridges tint only layer 1, from their decoded content. Module chips tint layers
 * 1 and 2 from the module's type. Blanks tint layer 1 grey, and every other case stays white.
 */
package za.co.weldedor.neroarcade.client;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.item.CartridgeTint;
import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.item.StoredCartridge;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.registry.ModItems;

/**
 * Colours for the small items whose ink follows their content.
 */
public final class ArcadeItemColours {

    private static final int WHITE = 0xFFFFFF;

    private ArcadeItemColours() {
    }

    /**
     * The colour of one layer.
     *
     * @param stack the item
     * @param tintIndex its tint layer
     */
    public static int colour(ItemStack stack, int tintIndex) {
        // ORing in full alpha means `rgb` only has to supply the low 24 bits; for example, `WHITE`
        // 0xFFFFFF becomes 0xFFFFFFFF.
        return 0xFF000000 | rgb(stack, tintIndex);
    }

    private static int rgb(ItemStack stack, int tintIndex) {
        if (stack.is(ModItems.CARTRIDGE.get())) {
            if (tintIndex != 1) {
                return WHITE;
            }
            // A cartridge with no stored data, or whose data does not decode, falls back to the
            // subtle grey instead of failing.
            StoredCartridge stored = CartridgeItem.storedOf(stack);
            return stored == null ? ArcadeColours.TEXT_SUBTLE
                    : stored.tryDecode().map(CartridgeTint::of).orElse(ArcadeColours.TEXT_SUBTLE);
        }
        if (stack.is(ModItems.MODULE_CHIP.get())) {
            Optional<ArcadeModule> module = ModuleChips.moduleOf(stack);
            // A chip whose module cannot be read looks like a blank: grey on layer 1, white
            // elsewhere.
            if (module.isEmpty()) {
                return tintIndex == 1 ? ArcadeColours.TEXT_SUBTLE : WHITE;
            }
            // Layers 1 and 2 both take the module's colour.
            return tintIndex == 1 || tintIndex == 2 ? module.get().type().colour : WHITE;
        }
        if (stack.is(ModItems.BLANK_CARTRIDGE.get()) || stack.is(ModItems.BLANK_CHIP.get())) {
            return tintIndex == 1 ? ArcadeColours.TEXT_SUBTLE : WHITE;
        }
        return WHITE;
    }
}
