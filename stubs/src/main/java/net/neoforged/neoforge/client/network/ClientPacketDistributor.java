// Stand-in for NeoForge's ClientPacketDistributor: sends a payload from the client to the server.
package net.neoforged.neoforge.client.network;

import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import standin.Wire;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        UUID player = Wire.clientPlayer;
        if (player == null) throw new IllegalStateException("No client is connected");
        NetworkRegistry.send(Wire.TO_SERVER, player, payload);
    }
}
