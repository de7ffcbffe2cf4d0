// Stand-in for Minecraft's DimensionDataStorage: loads SavedData from <data folder>/<namespace>/<path>.dat (gzip NBT) on first use, writes dirty ones on save.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    public Path getDataFile(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    /** The loaded data, reading its file the first time; null when there is no file or it cannot be read. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        Optional<SavedData> data = cache.get(type);
        if (data == null) {
            data = Optional.ofNullable(read(type));
            cache.put(type, data);
        }
        return (T) data.orElse(null);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, Optional.of(data)); }

    private <T extends SavedData> @Nullable T read(SavedDataType<T> type) {
        Path file = getDataFile(type);
        if (!Files.exists(file)) return null;
        try {
            Tag data = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).get("data");
            if (data == null) throw new IOException("No data in " + file);
            return type.codec().parse(NbtOps.INSTANCE, data).getOrThrow();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error reading saved data: {}", type.id(), e);
            return null;
        }
    }

    /** Writes every dirty entry and clears its dirty flag. */
    public void saveAndJoin() {
        // Writes each dirty entry at once on the calling thread, whereas Minecraft hands these
        // writes to a background worker and this method then waits for them.
        cache.forEach((type, data) -> data.filter(SavedData::isDirty).ifPresent(d -> write(type, d)));
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        try {
            CompoundTag root = new CompoundTag();
            // Only "data" is stored; Minecraft also stores the data version and runs its data
            // fixer over older files on read, which this stub skips.
            root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
            Path file = getDataFile(type);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save data {}", type.id(), e);
        }
    }
}
