package za.co.weldedor.neroarcade.privacy;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * The seam through which another mod can take over backups of this mod's
 * stores.
 *
 * <p>By default this is {@link #DIRECT}, which simply runs the store's own
 * backup. {@link #set} installs a different sink.
 */
public final class BackupHook {

    /** Receives one body of state worth backing up. */
    @FunctionalInterface
    public interface Sink {
        /**
         * Called with the store's name, a supplier of its current saved form,
         * and the store's own backup action.
         */
        void backup(MinecraftServer server, String what, Supplier<CompoundTag> stored, Runnable backup);
    }

    /** Default: runs the store's own backup when a server is present. */
    public static final Sink DIRECT = (server, what, stored, backup) -> {
        if (server != null) backup.run();
    };

    /** The installed sink. */
    private static volatile Sink current = DIRECT;

    private BackupHook() {}

    public static Sink current() {
        return current;
    }

    /** Installs a sink. {@code null} restores the default. */
    public static void set(Sink sink) {
        current = sink == null ? DIRECT : sink;
    }
}
