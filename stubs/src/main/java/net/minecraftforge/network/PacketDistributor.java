// Stand-in for Forge's PacketDistributor: where a channel sends a payload (one player, or the server).
package net.minecraftforge.network;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public enum PacketDistributor {
    PLAYER, SERVER;

    public PacketTarget with(ServerPlayer player) {
        return new PacketTarget(this, player.getUUID());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    public record PacketTarget(PacketDistributor distributor, @Nullable UUID player) {}
}
