// Stand-in for NeroLandCore's progression gates: once-per-player flags kept in the overworld's saved data.
package za.co.weldedor.nerolandcore.progression;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;
import za.co.weldedor.nerolandcore.event.CoreEvents;

public final class ProgressionGates {
    private static final String NAME = "nerolandcore:progression_gates";
    private static final SavedDataType<Store> TYPE =
            SavedDataCompat.type(Identifier.parse(NAME), Store::new, CompoundTag.CODEC.xmap(Store::load, Store::save));

    private ProgressionGates() {}

    /** Opens the gate; true when it was not open before (then progression listeners hear of it). */
    public static boolean open(MinecraftServer server, UUID player, Identifier gate) {
        return change(server, player, gate, true);
    }

    public static void close(MinecraftServer server, UUID player, Identifier gate) {
        change(server, player, gate, false);
    }

    public static boolean isOpen(ServerPlayer player, Identifier gate) {
        return store(player.getServer()).isOpen(player.getUUID(), gate);
    }

    public static void close(ServerPlayer player, Identifier gate) {
        close(player.getServer(), player.getUUID(), gate);
    }

    /** The player's open gates, for the core data export. */
    public static JsonObject export(MinecraftServer server, UUID player) {
        JsonArray gates = new JsonArray();
        store(server).gatesOf(player).forEach(g -> gates.add(g.toString()));
        JsonObject out = new JsonObject();
        out.add("open_gates", gates);
        return out;
    }

    /** Forgets the player's gates, for the core erase. */
    public static void erase(MinecraftServer server, UUID player) {
        store(server).forget(player);
    }

    private static boolean change(MinecraftServer server, UUID player, Identifier gate, boolean open) {
        if (!store(server).set(player, gate, open)) return false;
        CoreEvents.fireProgression(new CoreEvents.ProgressionChange(open, GateScope.PLAYER, gate, player.toString()));
        return true;
    }

    private static Store store(MinecraftServer server) {
        return SavedDataRecovery.get(server.overworld(), TYPE, Store::new, NAME);
    }

    /** Open gates by player: {@code {<uuid>: ["ns:path", ...]}}. */
    private static final class Store extends SavedData {
        private final Map<UUID, Set<Identifier>> open = new HashMap<>();

        static Store load(CompoundTag tag) {
            Store store = new Store();
            for (String key : tag.keySet()) {
                Set<Identifier> gates = new LinkedHashSet<>();
                for (int i = 0; i < tag.getListOrEmpty(key).size(); i++)
                    tag.getListOrEmpty(key).getString(i).map(Identifier::tryParse).ifPresent(gates::add);
                store.open.put(UUID.fromString(key), gates);
            }
            return store;
        }

        synchronized CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            open.forEach((player, gates) -> {
                ListTag list = new ListTag();
                gates.forEach(g -> list.add(StringTag.valueOf(g.toString())));
                tag.put(player.toString(), list);
            });
            return tag;
        }

        synchronized boolean set(UUID player, Identifier gate, boolean on) {
            Set<Identifier> gates = open.computeIfAbsent(player, p -> new LinkedHashSet<>());
            boolean changed = on ? gates.add(gate) : gates.remove(gate);
            if (gates.isEmpty()) open.remove(player);
            if (changed) setDirty();
            return changed;
        }

        synchronized boolean isOpen(UUID player, Identifier gate) {
            return open.getOrDefault(player, Set.of()).contains(gate);
        }

        synchronized Set<Identifier> gatesOf(UUID player) {
            return new LinkedHashSet<>(open.getOrDefault(player, Set.of()));
        }

        synchronized void forget(UUID player) {
            if (open.remove(player) != null) setDirty();
        }
    }
}
