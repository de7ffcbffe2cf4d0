package za.co.weldedor.neroarcade.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Messages shown to one player. */
public final class PlayerMessages {

    private PlayerMessages() {}

    /** Shows {@code message} above the hotbar. */
    public static void overlay(Player player, Component message) {
        player.displayClientMessage(message, true);
    }

    /** Shows {@code message} in chat. */
    public static void chat(Player player, Component message) {
        player.displayClientMessage(message, false);
    }
}
