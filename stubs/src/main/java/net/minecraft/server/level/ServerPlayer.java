// Stand-in for Minecraft's ServerPlayer: a player on the server that keeps the chat and action-bar messages it is sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.TextFilter;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerPlayer extends Player {
    /** A message as the client would show it: in chat, or above the hotbar. */
    public record Message(Component text, boolean actionBar) {}

    private final List<Message> messages = new ArrayList<>();
    private final Map<Identifier, Integer> stats = new HashMap<>();
    private boolean disconnected;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return level().getServer();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    /** The messages received since the last call, oldest first. */
    public List<Message> drainMessages() {
        List<Message> out = List.copyOf(messages);
        messages.clear();
        return out;
    }

    public TextFilter getTextFilter() {
        return TextFilter.DUMMY;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getServer(), level(), position(), getPermissionLevel());
    }

    /** Closes the open menu once it is no longer valid (block gone, player too far). */
    public void tick() {
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    public void disconnect() {
        disconnected = true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Adds one to a custom statistic. */
    public void awardStat(Identifier stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    public int getStat(Identifier stat) {
        return stats.getOrDefault(stat, 0);
    }
}
