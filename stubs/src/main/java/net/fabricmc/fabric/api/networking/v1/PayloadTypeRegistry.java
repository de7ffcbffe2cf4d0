// Stand-in for Fabric API's PayloadTypeRegistry: the payload types and stream codecs of each play direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super ByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    /**
     * Nothing is returned here, whereas Fabric API's register returns the type paired with its
     * codec. Codecs here read a plain ByteBuf, not the registry-aware buffer that Fabric API's
     * play registries use.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super ByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        }
    }

    /** Stand-in only: the payload written with its registered codec. */
    @SuppressWarnings("unchecked")
    public byte[] encode(CustomPacketPayload payload) {
        var codec = (StreamCodec<ByteBuf, CustomPacketPayload>) codec(payload.type().id());
        ByteBuf buf = Unpooled.buffer();
        try {
            codec.encode(buf, payload);
            return ByteBufUtil.getBytes(buf);
        } finally {
            buf.release();
        }
    }

    /** Stand-in only: the payload read back with the codec registered for {@code id}; every byte must be used. */
    public CustomPacketPayload decode(Identifier id, byte[] bytes) {
        ByteBuf buf = Unpooled.wrappedBuffer(bytes);
        CustomPacketPayload payload = codec(id).decode(buf);
        if (buf.isReadable()) {
            throw new DecoderException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        return payload;
    }

    private StreamCodec<? super ByteBuf, ? extends CustomPacketPayload> codec(Identifier id) {
        var codec = codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered");
        return codec;
    }
}
