package za.co.weldedor.neroarcade.privacy;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.compat.NbtCompat;

/**
 * Which players have opted in to being credited by name on benches.
 *
 * <p>Stores only the players who opted in, keyed by UUID.
 */
public final class CreditTable {
    private static final String KEY_ON = "on";

    private final Map<UUID, Boolean> flags = new LinkedHashMap<>();

    public boolean isOn(UUID player) {
        return player != null && flags.getOrDefault(player, Boolean.FALSE);
    }

    /** Whether anything changed. A tombstoned player is refused outright. */
    public boolean set(UUID player, boolean on) {
        if (player == null || Tombstones.isTombstone(player)) return false;
        if (on) return flags.put(player, Boolean.TRUE) == null;
        return flags.remove(player) != null;
    }

    public boolean erase(UUID player) {
        return flags.remove(player) != null;
    }

    public boolean holds(UUID player) {
        return flags.containsKey(player);
    }

    public int size() {
        return flags.size();
    }

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();

        // Only the players who opted IN are stored; an absent entry means off.
        flags.forEach((player, on) -> {
            if (on) {
                CompoundTag row = new CompoundTag();
                row.putString("uuid", player.toString());
                list.add(row);
            }
        });
        root.put(KEY_ON, list);
        return root;
    }

    /**
     * A missing list means nobody opted in; malformed rows are logged and
     * skipped.
     */
    public static CreditTable load(CompoundTag root) {
        CreditTable table = new CreditTable();
        Optional<ListTag> list = NbtCompat.getList(root, KEY_ON);
        if (list.isEmpty()) return table;

        for (int i = 0; i < list.get().size(); i++) {
            try {
                CompoundTag row = NbtCompat.getCompound(list.get(), i).orElseThrow();
                UUID player = UUID.fromString(NbtCompat.getString(row, "uuid").orElseThrow());
                table.flags.put(player, Boolean.TRUE);
            } catch (RuntimeException malformed) {
                NeroArcadeCommon.LOGGER.warn(
                        "[NeroArcade] skipping malformed credit row {} ({})",
                        i,
                        malformed.getClass().getSimpleName());
            }
        }
        return table;
    }
}
