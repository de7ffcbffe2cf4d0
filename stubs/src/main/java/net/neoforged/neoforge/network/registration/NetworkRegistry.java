// Stand-in for NeoForge's NetworkRegistry: each direction's payloads, sent and received as bytes over standin.Wire.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import standin.Wire;

public final class NetworkRegistry {
    record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                        IPayloadHandler<T> handler) {}

    static final Map<Identifier, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();
    static final Map<Identifier, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    /** Makes NeoForge the receiver of both directions of the wire. */
    static void connect() {
        Wire.TO_SERVER.receiver(NetworkRegistry::receiveOnServer);
        Wire.TO_CLIENT.receiver(NetworkRegistry::receiveOnClient);
    }

    static <T extends CustomPacketPayload> void register(Map<Identifier, Entry<?>> direction,
                                                         CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler) {
        if (direction.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
    }

    /** Stand-in only: encodes with the codec registered for the wire's direction and queues the bytes. */
    @SuppressWarnings("unchecked")
    public static void send(Wire wire, UUID player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>)
                entry(wire == Wire.TO_CLIENT ? TO_CLIENT : TO_SERVER, id).codec();
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            codec.encode(buf, payload);
            wire.send(player, id, ByteBufUtil.getBytes(buf));
        } finally {
            buf.release();
        }
    }

    /** Runs the handler as the sending player, if still online. */
    private static void receiveOnServer(Wire.Packet packet) {
        MinecraftServer server = Wire.server;
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(packet.player());
        if (player != null) handle(entry(TO_SERVER, packet.id()), packet.bytes(), () -> player);
    }

    /** Runs the handler on the client; packets for other players' clients are dropped. */
    private static void receiveOnClient(Wire.Packet packet) {
        if (packet.player().equals(Wire.clientPlayer)) {
            handle(entry(TO_CLIENT, packet.id()), packet.bytes(), () -> Minecraft.getInstance().player);
        }
    }

    private static Entry<?> entry(Map<Identifier, Entry<?>> direction, Identifier id) {
        Entry<?> entry = direction.get(id);
        if (entry == null) throw new IllegalArgumentException("Payload type " + id + " is not registered");
        return entry;
    }

    /** Decodes (every byte must be used) and runs the handler; the wire delivers on the side's own tick. */
    private static <T extends CustomPacketPayload> void handle(Entry<T> entry, byte[] bytes, IPayloadContext context) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.EMPTY);
        T payload = entry.codec().decode(buf);
        if (buf.isReadable()) throw new DecoderException("Payload left " + buf.readableBytes() + " bytes unread");
        entry.handler().handle(payload, context);
    }
}
