/*
 * Connects ArcadeNetwork's payload entries to NeoForge networking. register subscribes a listener
 * on the mod event bus; when the payload registration event fires, that listener adds every entry
 * under one protocol version. Sending uses NeoForge's static distributors, so no channel is kept.
 * register must be called while the mod bus still accepts listeners.
 */
package za.co.weldedor.neroarcade.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import za.co.weldedor.neroarcade.network.ArcadeNetwork;
import za.co.weldedor.neroarcade.platform.NetworkPlatform;

/**
 * NeoForge's side of {@link ArcadeNetwork}: registers its payloads when the mod bus asks for them,
 * and sends through NeoForge networking. NeoForge runs payload handlers on the game thread.
 */
public final class NeoForgeArcadeNetwork implements NetworkPlatform {
    /**
     * Both sides register the payloads with this version string, and NeoForge compares it when the
     * connection negotiates payloads.
     */
    private static final String PROTOCOL_VERSION = "1";

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(NeoForgeArcadeNetwork::onRegisterPayloads);
    }

    private static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        ArcadeNetwork.toServer().forEach(entry -> registerToServer(registrar, entry));
        ArcadeNetwork.toClient().forEach(entry -> registerToClient(registrar, entry));
    }

    private static <P extends CustomPacketPayload> void registerToServer(PayloadRegistrar registrar,
                                                                         ArcadeNetwork.ToServer<P> entry) {
        // context.player() is typed as Player. The ServerPlayer cast holds because a
        // play-to-server handler runs on the server for the sending player.
        registrar.playToServer(entry.type(), entry.codec(),
                (payload, context) -> entry.handler().accept(payload, (ServerPlayer) context.player()));
    }

    private static <P extends CustomPacketPayload> void registerToClient(PayloadRegistrar registrar,
                                                                         ArcadeNetwork.ToClient<P> entry) {
        // Client-bound handlers receive only the payload.
        registrar.playToClient(entry.type(), entry.codec(), (payload, context) -> entry.handler().accept(payload));
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Both send methods are static NeoForge calls, so they work without any state being held
        // here.
        PacketDistributor.sendToPlayer(player, payload);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }
}
