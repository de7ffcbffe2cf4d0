/*
 * Connects ArcadeNetwork's payload entries to Fabric networking and sends payloads through it.
 * registerCommon registers the payload types for both directions and the server-bound receivers.
 * registerClient adds only the client-bound receivers, whose types registerCommon registers, so
 * registerCommon has to run first. Sending goes straight to Fabric's play networking.
 */
package za.co.weldedor.neroarcade.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroarcade.network.ArcadeNetwork;
import za.co.weldedor.neroarcade.platform.NetworkPlatform;

/**
 * Fabric's side of {@link ArcadeNetwork}: registers its payloads with Fabric networking, and sends
 * through it. Fabric runs play receivers on the game thread.
 */
public final class FabricArcadeNetwork implements NetworkPlatform {

    /** Both directions' payload types, and the server-bound receivers. */
    public static void registerCommon() {
        ArcadeNetwork.toServer().forEach(FabricArcadeNetwork::registerToServer);
        // The client-bound types are registered here rather than in registerClient because both
        // sides need the type and codec to encode and decode. Only the receivers are client-only.
        ArcadeNetwork.toClient().forEach(FabricArcadeNetwork::registerType);
    }

    /** The client-bound receivers. */
    public static void registerClient() {
        ArcadeNetwork.toClient().forEach(FabricArcadeNetwork::registerToClient);
    }

    private static <P extends CustomPacketPayload> void registerToServer(ArcadeNetwork.ToServer<P> entry) {
        PayloadTypeRegistry.playC2S().register(entry.type(), entry.codec());
        // The receiver passes the decoded payload and context.player(), the ServerPlayer that sent
        // it, to the entry's handler.
        ServerPlayNetworking.registerGlobalReceiver(entry.type(),
                (payload, context) -> entry.handler().accept(payload, context.player()));
    }

    private static <P extends CustomPacketPayload> void registerType(ArcadeNetwork.ToClient<P> entry) {
        PayloadTypeRegistry.playS2C().register(entry.type(), entry.codec());
    }

    private static <P extends CustomPacketPayload> void registerToClient(ArcadeNetwork.ToClient<P> entry) {
        // Client-bound handlers take only the payload; no player is passed.
        ClientPlayNetworking.registerGlobalReceiver(entry.type(),
                (payload, context) -> entry.handler().accept(payload));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }
}
