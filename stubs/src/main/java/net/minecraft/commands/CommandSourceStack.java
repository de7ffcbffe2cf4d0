// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission; keeps the feedback sent back.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack {
    /** One line of command feedback; {@code failure} for {@link #sendFailure}. */
    public record Feedback(Component text, boolean failure) {}

    private final @Nullable ServerPlayer player;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final List<Feedback> feedback = new ArrayList<>();

    public CommandSourceStack(@Nullable ServerPlayer player, MinecraftServer server, ServerLevel level, Vec3 position,
                              int permissionLevel) {
        this.player = player;
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here", "", 0);
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // Only stored for drainFeedback, and broadcastToAdmins is ignored; Minecraft's stack sends
        // the message to the source and, when asked, to operators.
        feedback.add(new Feedback(message.get(), false));
    }

    public void sendFailure(Component message) {
        // Also only stored; Minecraft's stack sends the failure to the source in red.
        feedback.add(new Feedback(message, true));
    }

    /** The feedback sent since the last call, oldest first. */
    public List<Feedback> drainFeedback() {
        List<Feedback> out = List.copyOf(feedback);
        feedback.clear();
        return out;
    }
}
