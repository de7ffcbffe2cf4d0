// Stand-in for NeroLandCore's saved-data recovery: loads a store, falling back to its newest backup when the file is corrupt.
package za.co.weldedor.nerolandcore.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts a store as corrupt when storage.get returns null although its data file exists; under the
 * storage's lock that file is renamed with a .corrupt suffix, overwriting any earlier one, and
 * whatever store is used is marked dirty. Backups hold the codec's output under a data tag in
 * files named stem, a dot, the millisecond time and .dat; names whose middle is not a non-negative
 * number are ignored. stem replaces every character outside a-z, 0-9, underscore, dot and hyphen
 * with an underscore.
 */
public final class SavedDataRecovery {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore");
    /** Backups kept per store. */
    private static final int KEEP = 5;

    private SavedDataRecovery() {}

    /** The level's store; a file that exists but cannot be read is set aside and replaced by its newest readable backup, else a fresh store. */
    public static <T extends SavedData> T get(ServerLevel level, SavedDataType<T> type, Supplier<T> fresh, String recoveryName) {
        DimensionDataStorage storage = level.getDataStorage();
        synchronized (storage) {
            T data = storage.get(type);
            if (data != null) return data;
            Path file = storage.getDataFile(type);
            boolean corrupt = Files.exists(file);
            if (corrupt) {
                data = newestBackup(level, type, recoveryName);
                LOGGER.warn("Saved data {} is unreadable; {}", recoveryName,
                        data != null ? "recovered from its newest backup" : "no usable backup, starting fresh");
                try {
                    Files.move(file, file.resolveSibling(file.getFileName() + ".corrupt"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    LOGGER.warn("Could not set aside {}", file, e);
                }
            }
            if (data == null) data = fresh.get();
            if (corrupt) data.setDirty(); // written anew on the next save
            storage.set(type, data);
            return data;
        }
    }

    /** Writes the encoded store to a timestamped backup beside the world's data, keeping the newest {@value #KEEP}. */
    public static <T extends SavedData> void backupNow(ServerLevel level, SavedDataType<T> type, T store, String recoveryName) {
        try {
            CompoundTag root = new CompoundTag();
            root.put("data", type.codec().encodeStart(NbtOps.INSTANCE, store).getOrThrow());
            Path dir = backupDir(level, type);
            Files.createDirectories(dir);
            NbtIo.writeCompressed(root, dir.resolve(stem(recoveryName) + "." + System.currentTimeMillis() + ".dat"));
            List<Path> all = backups(level, type, recoveryName);
            for (Path old : all.subList(Math.min(KEEP, all.size()), all.size())) Files.deleteIfExists(old);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not back up {}", recoveryName, e);
        }
    }

    private static <T extends SavedData> @Nullable T newestBackup(ServerLevel level, SavedDataType<T> type, String recoveryName) {
        for (Path backup : backups(level, type, recoveryName)) {
            try {
                return type.codec().parse(NbtOps.INSTANCE, NbtIo.readCompressed(backup, NbtAccounter.unlimitedHeap())
                        .getCompoundOrEmpty("data")).getOrThrow();
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Backup {} is unreadable too", backup.getFileName());
            }
        }
        return null;
    }

    /** This store's backups, newest first. */
    private static List<Path> backups(ServerLevel level, SavedDataType<?> type, String recoveryName) {
        String prefix = stem(recoveryName) + ".";
        List<Path> out = new ArrayList<>();
        Path dir = backupDir(level, type);
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(p -> {
                String n = p.getFileName().toString();
                return n.startsWith(prefix) && n.endsWith(".dat") && stamp(n, prefix) >= 0;
            }).forEach(out::add);
        } catch (IOException e) {
            LOGGER.warn("Could not list backups of {}", recoveryName, e);
        }
        out.sort(Comparator.comparingLong((Path p) -> stamp(p.getFileName().toString(), prefix)).reversed());
        return out;
    }

    private static long stamp(String name, String prefix) {
        try {
            return Long.parseLong(name.substring(prefix.length(), name.length() - ".dat".length()));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** {@code data/<namespace>/backups} beside the store's own file. */
    private static Path backupDir(ServerLevel level, SavedDataType<?> type) {
        return level.getDataStorage().getDataFile(type).resolveSibling("backups");
    }

    private static String stem(String recoveryName) {
        return recoveryName.replaceAll("[^a-z0-9_.-]", "_");
    }
}
