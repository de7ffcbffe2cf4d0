// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to one player, as bytes over standin.Wire.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Wire;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> HANDLERS = new ConcurrentHashMap<>();

    static {
        Wire.TO_SERVER.receiver(ServerPlayNetworking::receive);
    }

    private ServerPlayNetworking() {}

    /**
     * This stub does not check that a codec is registered for the type, whereas Fabric API throws
     * for a payload type with no registered codec.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return HANDLERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Wire.TO_CLIENT.send(player.getUUID(), payload.type().id(), PayloadTypeRegistry.playS2C().encode(payload));
    }

    /** Decodes with the registered codec and runs the handler, as the sending player, if still online. */
    @SuppressWarnings("unchecked")
    private static void receive(Wire.Packet packet) {
        CustomPacketPayload payload = PayloadTypeRegistry.playC2S().decode(packet.id(), packet.bytes());
        var handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(packet.id());
        MinecraftServer server = Wire.server;
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(packet.player());
        if (handler != null && player != null) {
            handler.receive(payload, new Context(server, player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Only the server and player are carried here; Fabric API's context also offers a response
     * sender.
     */
    public record Context(MinecraftServer server, ServerPlayer player) {}
}
