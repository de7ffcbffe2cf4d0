// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Covers only byte, int, long, double, string, list and compound tags, and convertTo turns any
 * other tag into the target's empty value, while Minecraft's NbtOps also converts shorts, floats
 * and the array tags.
 */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    public Tag empty() {
        return EndTag.INSTANCE;
    }

    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    /** End (empty) values are left out. */
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach((k, v) -> {
            if (v.getId() != Tag.TAG_END) {
                tag.put(getStringValue(k).getOrThrow(), v);
            }
        });
        return tag;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    public DataResult<String> getStringValue(Tag input) {
        return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag tag
                ? DataResult.success(tag.keySet().stream().map(k -> Pair.of(createString(k), tag.get(k))))
                : DataResult.error(() -> "Not a map: " + input);
    }

    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (input instanceof CompoundTag tag) {
            Map<U, U> map = new LinkedHashMap<>();
            tag.keySet().forEach(k -> map.put(out.createString(k), convertTo(out, tag.get(k))));
            return out.createMap(map);
        }
        if (input instanceof ListTag list) {
            return out.createList(list.stream().map(t -> convertTo(out, t)));
        }
        if (input instanceof StringTag s) {
            return out.createString(s.value());
        }
        if (input instanceof ByteTag b) {
            return out.createByte(b.value());
        }
        if (input instanceof IntTag i) {
            return out.createInt(i.value());
        }
        if (input instanceof LongTag l) {
            return out.createLong(l.value());
        }
        if (input instanceof DoubleTag d) {
            return out.createDouble(d.value());
        }
        return out.empty();
    }
}
