// Stand-in for Minecraft's LocalPlayer: the client's own player, with its movement input and the chat and action-bar messages shown to it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** A message shown to the player: in chat, or above the hotbar. */
    public record Message(Component text, boolean actionBar) {}

    public ClientInput input;
    private final List<Message> messages = new ArrayList<>();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        input = new KeyboardInput(minecraft.options);
    }

    /**
     * Only recorded here; Minecraft shows it in chat or above the hotbar.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) { messages.add(new Message(message, actionBar)); }

    /** The messages shown since the last call, oldest first. */
    public List<Message> drainMessages() {
        List<Message> out = List.copyOf(messages);
        messages.clear();
        return out;
    }
}
