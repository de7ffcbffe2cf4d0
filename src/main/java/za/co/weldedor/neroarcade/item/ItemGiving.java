package za.co.weldedor.neroarcade.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Hands items to players. */
public final class ItemGiving {

    private ItemGiving() {}

    /** Puts {@code stack} into the player's inventory; what does not fit drops at their feet. */
    public static void give(Player player, ItemStack stack) {
        player.getInventory().add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }
}
