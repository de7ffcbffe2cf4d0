// Stand-in for Minecraft's ByteBufCodecs: VarInt, boolean, UTF-8 string, byte array, list and NBT compound codecs over netty ByteBuf.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Builds StreamCodecs that write and read values on a ByteBuf, using VarInt prefixes for lengths
 * and counts. The string, byte-array and list codecs check those against their limits on both
 * write and read, so oversize data fails with an EncoderException or DecoderException.
 */
public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    /** VarInt: 7 bits a byte, low group first, high bit set while more follow; at most 5 bytes. */
    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            if (!buf.isReadable()) throw new DecoderException("VarInt cut short");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** A VarInt byte length then UTF-8 bytes; at most {@code maxLength} chars (and 3 bytes per char). */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        int maxBytes = maxLength * 3;
        return StreamCodec.of((buf, s) -> {
            if (s.length() > maxLength) {
                throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > maxBytes) {
                throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
            }
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int len = readVarInt(buf);
            if (len > maxBytes) {
                throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxBytes + ")");
            }
            if (len < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
            if (len > buf.readableBytes()) {
                throw new DecoderException("Not enough bytes in buffer, expected " + len + ", but got " + buf.readableBytes());
            }
            String s = buf.readCharSequence(len, StandardCharsets.UTF_8).toString();
            if (s.length() > maxLength) {
                throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
            }
            return s;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxSize) {
                throw new EncoderException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
            }
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int len = readVarInt(buf);
            if (len < 0 || len > maxSize) {
                throw new DecoderException("ByteArray with size " + len + " is bigger than allowed " + maxSize);
            }
            if (len > buf.readableBytes()) {
                throw new DecoderException("Not enough bytes in buffer, expected " + len + ", but got " + buf.readableBytes());
            }
            byte[] out = new byte[len];
            buf.readBytes(out);
            return out;
        });
    }

    /** A VarInt count then each element; at most {@code maxSize} elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) {
                throw new EncoderException(list.size() + " elements exceeded max size of: " + maxSize);
            }
            writeVarInt(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = readVarInt(buf);
            if (n < 0 || n > maxSize) throw new DecoderException(n + " elements exceeded max size of: " + maxSize);
            List<V> out = new ArrayList<>(Math.min(n, 64));
            for (int i = 0; i < n; i++) out.add(element.decode(buf));
            return out;
        });
    }

    /** A compound tag in NBT binary form; reading is bounded by a fresh {@link NbtAccounter} each time. */
    public static StreamCodec<ByteBuf, CompoundTag> compoundTagCodec(Supplier<NbtAccounter> accounter) {
        // The root goes out as NbtIo.write gives it, with a type id and an empty name, and is read
        // back the same way; Minecraft's network NBT writes the root's type id and payload with no
        // name.
        return StreamCodec.of((buf, tag) -> {
            try {
                NbtIo.write(tag, new ByteBufOutputStream(buf));
            } catch (IOException e) {
                throw new EncoderException("Failed to encode NBT", e);
            }
        }, buf -> {
            try {
                return NbtIo.read(new ByteBufInputStream(buf), accounter.get());
            } catch (IOException | RuntimeException e) {
                throw new DecoderException("Failed to decode NBT: " + e.getMessage(), e);
            }
        });
    }
}
