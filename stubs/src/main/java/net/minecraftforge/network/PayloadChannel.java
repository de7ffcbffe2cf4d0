// Stand-in for Forge's PayloadChannel: payloads, codecs and handlers per direction, sent as bytes over standin.Wire.
package net.minecraftforge.network;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

import standin.Wire;

public final class PayloadChannel {
    private record Entry<P extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, P> codec,
                                                        BiConsumer<P, CustomPayloadEvent.Context> handler) {}

    private final Identifier name;
    private final Map<Identifier, Entry<?>> toClient;
    private final Map<Identifier, Entry<?>> toServer;

    private PayloadChannel(Builder builder) {
        this.name = builder.name;
        this.toClient = Map.copyOf(builder.toClient);
        this.toServer = Map.copyOf(builder.toServer);
        Wire.TO_SERVER.receiver(this::receiveOnServer);
        Wire.TO_CLIENT.receiver(this::receiveOnClient);
    }

    /** Encodes the payload with the codec registered for its direction and queues its bytes on the wire. */
    public void send(CustomPacketPayload payload, PacketDistributor.PacketTarget target) {
        Identifier id = payload.type().id();
        // Only a PLAYER target reaches a client; any other target, ALL included, is sent to the
        // server as the client player, whereas Forge sends it to the players that target names.
        if (target.distributor() == PacketDistributor.PLAYER) {
            Wire.TO_CLIENT.send(target.player(), id, encode(entry(toClient, id), payload));
        } else {
            UUID player = Wire.clientPlayer;
            if (player == null) throw new IllegalStateException("No client is connected");
            Wire.TO_SERVER.send(player, id, encode(entry(toServer, id), payload));
        }
    }

    /** Runs the handler as the sending player, if still online. */
    private void receiveOnServer(Wire.Packet packet) {
        MinecraftServer server = Wire.server;
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(packet.player());
        if (player != null) {
            handle(entry(toServer, packet.id()), packet.bytes(), new CustomPayloadEvent.Context(player));
        }
    }

    /** Runs the handler on the client; packets for other players' clients are dropped. */
    private void receiveOnClient(Wire.Packet packet) {
        if (packet.player().equals(Wire.clientPlayer)) {
            handle(entry(toClient, packet.id()), packet.bytes(), new CustomPayloadEvent.Context(null));
        }
    }

    private Entry<?> entry(Map<Identifier, Entry<?>> entries, Identifier id) {
        Entry<?> entry = entries.get(id);
        if (entry == null) throw new IllegalArgumentException("Payload " + id + " is not on channel " + name);
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(Entry<?> entry, CustomPacketPayload payload) {
        // Built on an empty registry access, so codecs that look up registry entries find none; on
        // a real connection the buffer carries the game's registries.
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        try {
            ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
            return ByteBufUtil.getBytes(buf);
        } finally {
            buf.release();
        }
    }

    /** Decodes (every byte must be used) and runs the handler; the wire delivers on the side's own tick. */
    private static <P extends CustomPacketPayload> void handle(Entry<P> entry, byte[] bytes,
                                                               CustomPayloadEvent.Context context) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.EMPTY);
        P payload = entry.codec().decode(buf);
        if (buf.isReadable()) throw new DecoderException("Payload left " + buf.readableBytes() + " bytes unread");
        entry.handler().accept(payload, context);
    }

    /** Adds payloads to the direction last chosen, then builds the channel. */
    public static final class Builder {
        private final Identifier name;
        private final Map<Identifier, Entry<?>> toClient = new ConcurrentHashMap<>();
        private final Map<Identifier, Entry<?>> toServer = new ConcurrentHashMap<>();
        private Map<Identifier, Entry<?>> flow;

        Builder(Identifier name) {
            this.name = name;
        }

        public Builder clientbound() {
            flow = toClient;
            return this;
        }

        public Builder serverbound() {
            flow = toServer;
            return this;
        }

        /** A payload whose handler runs on the receiving side's main thread. */
        public <P extends CustomPacketPayload> Builder addMain(CustomPacketPayload.Type<P> type,
                                                               StreamCodec<? super RegistryFriendlyByteBuf, P> codec,
                                                               BiConsumer<P, CustomPayloadEvent.Context> handler) {
            if (flow.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null) {
                throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
            }
            return this;
        }

        public PayloadChannel build() {
            return new PayloadChannel(this);
        }
    }
}
