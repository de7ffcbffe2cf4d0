/*
 * Wraps the NBT accessors of CompoundTag and ListTag as static helpers that return Optional
 * values, with the "Or" variants unwrapping those Optionals to a caller-supplied fallback. The
 * Optional readers delegate directly, and the fallback readers build on them.
 */
package za.co.weldedor.neroarcade.compat;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Optional-returning NBT readers with fallback variants. */
public final class NbtCompat {
    /**
     * Private so the class, which holds only static helpers, is never instantiated.
     */
    private NbtCompat() {
    }

    public static Optional<String> getString(CompoundTag tag, String key) {
        return tag.getString(key);
    }

    public static Optional<Integer> getInt(CompoundTag tag, String key) {
        return tag.getInt(key);
    }

    public static Optional<Long> getLong(CompoundTag tag, String key) {
        return tag.getLong(key);
    }

    public static Optional<ListTag> getList(CompoundTag tag, String key) {
        return tag.getList(key);
    }

    public static Optional<CompoundTag> getCompound(CompoundTag tag, String key) {
        return tag.getCompound(key);
    }

    public static CompoundTag getCompoundOrEmpty(CompoundTag tag, String key) {
        // orElseGet builds a new CompoundTag only when the read is empty; that tag is never put
        // into the parent, so writing to it leaves the parent unchanged.
        return getCompound(tag, key).orElseGet(CompoundTag::new);
    }

    public static Optional<CompoundTag> getCompound(ListTag list, int index) {
        return list.getCompound(index);
    }

    public static Optional<String> getString(ListTag list, int index) {
        return list.getString(index);
    }

    public static String getStringOr(CompoundTag tag, String key, String fallback) {
        return getString(tag, key).orElse(fallback);
    }

    /**
     * The fallback is boxed for orElse and the result unboxed, so an empty read of "count" with
     * fallback 3 returns 3.
     */
    public static int getIntOr(CompoundTag tag, String key, int fallback) {
        return getInt(tag, key).orElse(fallback);
    }

    public static long getLongOr(CompoundTag tag, String key, long fallback) {
        return getLong(tag, key).orElse(fallback);
    }
}
