// Stand-in for Minecraft's NbtIo: the NBT binary format (big-endian, modified UTF-8, named root compound), plain or gzip.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes a compound tag as the NBT binary root, optionally through gzip, charging each
 * read to an NbtAccounter and rejecting nesting deeper than 512 levels.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** Type id 10, an empty name, then the compound's payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(1);
        if (in.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        readString(in, accounter);
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in, accounter, 0);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            return read(in, accounter);
        }
    }

    /**
     * Only the value types with ids in Tag are read, and any other id throws, while Minecraft
     * reads every NBT type. The accounter is charged the bytes taken from the stream, whereas
     * Minecraft charges an estimate of each tag's size in memory.
     */
    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(1);
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(4);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(8);
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(8);
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(readString(in, accounter));
            }
            case Tag.TAG_LIST -> {
                accounter.accountBytes(5);
                byte element = in.readByte();
                int size = in.readInt();
                if (size > 0 && element == Tag.TAG_END || size < 0) {
                    throw new IOException("Bad NBT list: type " + element + ", size " + size);
                }
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(element, in, accounter, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag tag = new CompoundTag();
                for (byte id; (id = readId(in, accounter)) != Tag.TAG_END; ) {
                    tag.put(readString(in, accounter), readPayload(id, in, accounter, depth + 1));
                }
                return tag;
            }
            default -> throw new IOException("Unsupported NBT tag type " + type);
        }
    }

    private static byte readId(DataInput in, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(1);
        return in.readByte();
    }

    /** Reads a modified-UTF-8 string, counting its 2 length bytes and its encoded bytes. */
    private static String readString(DataInput in, NbtAccounter accounter) throws IOException {
        String text = in.readUTF();
        long bytes = 2;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            bytes += c != 0 && c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        accounter.accountBytes(bytes);
        return text;
    }
}
