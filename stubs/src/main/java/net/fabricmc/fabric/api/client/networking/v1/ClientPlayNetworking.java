// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server, as bytes over standin.Wire.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import standin.Wire;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    static {
        Wire.TO_CLIENT.receiver(ClientPlayNetworking::receive);
    }

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return HANDLERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        UUID player = Wire.clientPlayer;
        if (player == null) throw new IllegalStateException("No client is connected");
        Wire.TO_SERVER.send(player, payload.type().id(), PayloadTypeRegistry.playC2S().encode(payload));
    }

    /** Decodes with the registered codec and runs the handler; packets for other players' clients are dropped. */
    @SuppressWarnings("unchecked")
    private static void receive(Wire.Packet packet) {
        if (!packet.player().equals(Wire.clientPlayer)) return;
        CustomPacketPayload payload = PayloadTypeRegistry.playS2C().decode(packet.id(), packet.bytes());
        var handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(packet.id());
        // Runs inline in the Wire callback; Fabric API runs play payload handlers on the client
        // thread.
        if (handler != null) handler.receive(payload, new Context() {});
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client's side of a received payload; the mod reads nothing from it. */
    public interface Context {}
}
