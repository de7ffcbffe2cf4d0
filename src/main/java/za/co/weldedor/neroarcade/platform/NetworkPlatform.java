package za.co.weldedor.neroarcade.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends NeroArcade packet payloads, loader-agnostically. */
public interface NetworkPlatform {
    /** Server to one client. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Client to server. */
    void sendToServer(CustomPacketPayload payload);
}
