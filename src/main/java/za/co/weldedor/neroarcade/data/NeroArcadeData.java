package za.co.weldedor.neroarcade.data;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;

/**
 * The stores that hold per-player data. Erasing a player (the core library's erase, e.g.
 * {@code /weldedor data eraseme}) backs every registered store up, then erases the player from each.
 */
public final class NeroArcadeData {

    /** One store of per-player data, as the erase sees it. */
    public interface StoreEraser {
        String name();

        void erase(MinecraftServer server, UUID player);

        void backupNow(MinecraftServer server);
    }

    private static final Set<StoreEraser> STORES = new CopyOnWriteArraySet<>();
    private static boolean initialised;

    private NeroArcadeData() {
    }

    /** Joins the core library's erase. */
    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        PlayerDataExport.onErase(NeroArcadeData::erase);
    }

    public static void addStore(StoreEraser store) {
        STORES.add(store);
    }

    public static void removeStore(StoreEraser store) {
        STORES.remove(store);
    }

    /**
     * Backs every store up, then erases {@code player} from each, in registration order. A store that
     * fails is logged; the others still run.
     */
    private static void erase(MinecraftServer server, UUID player) {
        for (StoreEraser store : STORES) {
            guarded(store, "backup", () -> store.backupNow(server));
        }
        for (StoreEraser store : STORES) {
            guarded(store, "erase", () -> store.erase(server, player));
        }
    }

    private static void guarded(StoreEraser store, String step, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] store {} {} failed ({})", store.name(), step,
                    e.getClass().getName());
        }
    }
}
