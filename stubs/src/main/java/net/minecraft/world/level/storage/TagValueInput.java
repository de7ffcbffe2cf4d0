// Stand-in for Minecraft's TagValueInput: a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        // The lookup passed to create is dropped, so fields parse with plain NbtOps; Minecraft
        // parses with registry-aware ops built from that lookup.
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, value);
        if (result.result().isEmpty()) reporter.report("Failed to read field '" + key + "': " + result);
        return result.result();
    }

    @Override public Optional<String> getString(String key) { return tag.getString(key); }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }

    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }

    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
}
