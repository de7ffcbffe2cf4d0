// Stand-in for NeroLandCore's NeroLink alert store: each server's alerts, kept per player in memory.
package za.co.weldedor.nerolandcore.link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class LinkAlerts {
    private static final Map<MinecraftServer, LinkAlerts> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<UUID, Map<String, LinkAlert>> byPlayer = new LinkedHashMap<>();

    public static LinkAlerts get(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new LinkAlerts());
    }

    public synchronized void raise(MinecraftServer server, UUID player, LinkAlert alert) {
        Map<String, LinkAlert> mine = byPlayer.computeIfAbsent(player, p -> new LinkedHashMap<>());
        mine.remove(alert.alertId()); // a re-raised alert moves to the end
        mine.put(alert.alertId(), alert);
    }

    /** Stand-in side, for the host: the player's alerts, oldest first. */
    public synchronized List<LinkAlert> alerts(UUID player) {
        return new ArrayList<>(byPlayer.getOrDefault(player, Map.of()).values());
    }
}
