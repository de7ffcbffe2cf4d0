// Stand-in for Minecraft's PlayerList: the logged-in players; the host adds and removes them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public @Nullable ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /**
     * Only drops the player from the list; Minecraft's PlayerList also saves the leaving player
     * and tells the other clients they left.
     */
    public void remove(ServerPlayer player) { players.remove(player); }
}
