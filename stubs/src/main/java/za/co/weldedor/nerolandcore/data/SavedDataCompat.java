// Stand-in for NeroLandCore's SavedDataType factory across game versions.
package za.co.weldedor.nerolandcore.data;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Passes the id, factory and codec unchanged to SavedDataType.
 */
public final class SavedDataCompat {
    private SavedDataCompat() {}

    public static <T extends SavedData> SavedDataType<T> type(Identifier id, Supplier<T> factory, Codec<T> codec) {
        return new SavedDataType<>(id, factory, codec);
    }
}
