package za.co.weldedor.neroarcade.bench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.data.NeroArcadeData;

/**
 * The author holders currently loaded on this server.
 *
 * <p>The registry holds its members weakly, so tracking a holder never
 * keeps it alive.
 */
public final class LoadedBenches {

    /**
     * The weak map lets a holder drop out once it is garbage-collected, even if remove is never
     * called. The set itself is not thread-safe, so every access goes through a synchronized
     * method.
     */
    private static final Set<AuthorHolder> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    private LoadedBenches() {
    }

    /** A holder that can carry a player's authorship. */
    public interface AuthorHolder {

        /** Remove {@code author}'s authorship; whether anything changed. */
        boolean eraseAuthor(UUID author);

        /** Remove {@code author}'s credit; whether anything changed. */
        boolean stripCredit(UUID author);

        /** Whether {@code author} is an author here. */
        boolean holdsAuthor(UUID author);
    }

    /** Add a holder to the loaded registry. */
    public static synchronized void add(AuthorHolder bench) {
        LOADED.add(bench);
    }

    /** Drop a holder from the loaded registry. */
    public static synchronized void remove(AuthorHolder bench) {
        LOADED.remove(bench);
    }

    /** Empty the registry. */
    public static synchronized void clear() {
        LOADED.clear();
    }

    /** How many holders are currently loaded. */
    public static synchronized int size() {
        return LOADED.size();
    }

    /**
     * The copy is taken under the lock and walked outside it. Holder callbacks then run without
     * holding the lock, and an add or remove during a walk cannot break the iteration.
     */
    private static synchronized List<AuthorHolder> snapshot() {
        return new ArrayList<>(LOADED);
    }

    /**
     * Erase {@code author} from every loaded holder. Returns how many
     * holders changed.
     */
    public static int eraseAuthor(UUID author) {
        int changed = 0;
        for (AuthorHolder bench : snapshot()) {
            if (bench.eraseAuthor(author)) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Strip {@code author}'s credit from every loaded holder. Returns
     * how many holders changed.
     */
    public static int stripCredit(UUID author) {
        if (author == null) {
            return 0;
        }
        int changed = 0;
        for (AuthorHolder bench : snapshot()) {
            if (bench.stripCredit(author)) {
                changed++;
            }
        }
        return changed;
    }

    /** Whether any loaded holder has {@code author} as an author. */
    public static boolean holdsAuthor(UUID author) {
        for (AuthorHolder bench : snapshot()) {
            if (bench.holdsAuthor(author)) {
                return true;
            }
        }
        return false;
    }

    /** How long an off-thread erase waits for the server thread to run it. */
    static final long OFF_THREAD_WAIT_SECONDS = 30L;

    /** The store eraser for loaded benches; {@code backupNow} does nothing. */
    public static final NeroArcadeData.StoreEraser ERASER = new NeroArcadeData.StoreEraser() {
        @Override
        public String name() {
            return "benches";
        }

        @Override
        public void erase(MinecraftServer server, UUID source) {
            // A null source has no authorship to erase.
            if (source == null) {
                return;
            }
            // off the server thread, hand the erase to the server and wait for it
            if (server != null && !server.isSameThread()) {
                // Passing the server as the executor queues the erase on the server thread. join
                // blocks this thread for up to 30 seconds and throws if the wait times out, and
                // the queued erase may still run afterwards.
                CompletableFuture
                        .runAsync(() -> LoadedBenches.eraseAuthor(source), server)
                        .orTimeout(OFF_THREAD_WAIT_SECONDS, TimeUnit.SECONDS).join();
            } else {
                // This runs directly when already on the server thread, or when there is no
                // server. Queuing and waiting here would block the server thread on itself.
                LoadedBenches.eraseAuthor(source);
            }
        }

        @Override
        public void backupNow(MinecraftServer server) {
        }
    };

}
