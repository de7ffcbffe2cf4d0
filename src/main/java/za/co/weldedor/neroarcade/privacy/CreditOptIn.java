package za.co.weldedor.neroarcade.privacy;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Who agrees to be named on a bench.
 *
 * <p>Absent means opted out, so the default is the safe one. Stored
 * server-level in the overworld's saved data.
 */
public final class CreditOptIn extends SavedData {
    public static final String RECOVERY_NAME = "neroarcade:credit";
    private static final List<OptOutListener> OPT_OUT = new CopyOnWriteArrayList<>();

    /** Runs the moment someone withdraws the opt-in. */
    @FunctionalInterface
    public interface OptOutListener {
        void stripNames(MinecraftServer server, UUID player);
    }

    private static final Codec<CreditOptIn> CODEC =
            CompoundTag.CODEC.xmap(tag -> new CreditOptIn(CreditTable.load(tag)), store -> store.table.save());
    private static final Supplier<CreditOptIn> FACTORY = CreditOptIn::new;

    public static final SavedDataType<CreditOptIn> TYPE =
            SavedDataCompat.type(Identifier.fromNamespaceAndPath("neroarcade", "credit"), FACTORY, CODEC);

    /** Access to this store through {@link #get}. */
    public static final StoreAccess<CreditOptIn> ACCESS = new StoreAccess<>(CreditOptIn::get);

    private final CreditTable table;

    public CreditOptIn() {
        this(new CreditTable());
    }

    private CreditOptIn(CreditTable table) {
        this.table = table;
    }

    public static CreditOptIn get(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, CreditOptIn::new, RECOVERY_NAME);
    }

    public static boolean isOn(MinecraftServer server, UUID player) {
        return server != null && get(server).table.isOn(player);
    }

    /** Subscribes to opt-outs; a listener already registered is not added twice. */
    public static void onOptOut(OptOutListener listener) {
        if (listener != null && !OPT_OUT.contains(listener)) OPT_OUT.add(listener);
    }

    public static void set(MinecraftServer server, UUID player, boolean on) {
        CreditOptIn store = get(server);
        if (store.table.set(player, on)) store.setDirty();

        // Withdrawing the opt-in takes the name off the blocks right away.
        if (!on) for (OptOutListener listener : OPT_OUT) listener.stripNames(server, player);
        store.backup(server);
    }

    // ---- Erase and export ----------------------------------------------------

    /** Removes the player's entry; true if anything changed. */
    public boolean erase(UUID player) {
        boolean changed = table.erase(player);
        if (changed) setDirty();
        return changed;
    }

    /** Whether the table holds an entry for this player. */
    public boolean holds(UUID player) {
        return table.holds(player);
    }

    public boolean isOnHere(UUID player) {
        return table.isOn(player);
    }

    public void setForTest(UUID player, boolean on) {
        if (table.set(player, on)) setDirty();
    }

    public CompoundTag saveForm() {
        return table.save();
    }

    // ---- Backup --------------------------------------------------------------

    /** Hands the current table and the timestamped backup to the installed {@link BackupHook}. */
    public void backup(MinecraftServer server) {
        BackupHook.current()
                .backup(
                        server,
                        "credit",
                        table::save,
                        () -> SavedDataRecovery.backupNow(server.overworld(), TYPE, this, RECOVERY_NAME));
    }
}
