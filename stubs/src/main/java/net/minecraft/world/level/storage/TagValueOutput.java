// Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, CompoundTag tag) {
        this.reporter = reporter;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        // Encodes with plain NbtOps because createWithContext drops its lookup; Minecraft encodes
        // with registry-aware ops built from the lookup.
        DataResult<Tag> result = codec.encodeStart(NbtOps.INSTANCE, value);
        result.result().ifPresentOrElse(t -> tag.put(key, t), () -> reporter.report("Failed to store field '" + key + "': " + result));
    }

    @Override public void putString(String key, String value) { tag.putString(key, value); }

    @Override public void putInt(String key, int value) { tag.putInt(key, value); }

    @Override public void putLong(String key, long value) { tag.putLong(key, value); }

    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    public CompoundTag buildResult() { return tag; }
}
