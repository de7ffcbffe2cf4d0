// Stand-in for Minecraft's SavedDataType: the id (file data/<namespace>/<path>.dat), factory and codec of a SavedData.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
