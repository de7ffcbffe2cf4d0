/*
 * Keeps a bounded cache of AttractPlayer instances keyed by cartridge id. An entry is built from
 * ShippedReplays on first request, and ids that have no replay are remembered so they are not
 * looked up again. player stamps an entry with the given tick, and tick advances each entry used
 * within IDLE_TICKS and evicts the rest. When MAX_PLAYERS entries are live, new ids get null until
 * an eviction frees room.
 */
package za.co.weldedor.neroarcade.client.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.client.screen.AttractPlayer;
import za.co.weldedor.neroarcade.runtime.Replay;
import za.co.weldedor.neroarcade.runtime.ShippedReplays;

public final class AttractReplays {

    public static final int IDLE_TICKS = 40;
    public static final int MAX_PLAYERS = 16;

    /**
     * lastUsed is a one-element array so the timestamp can be updated in place inside the record.
     */
    private record Live(AttractPlayer player, long[] lastUsed) {}

    private static final Map<String, Live> LIVE = new HashMap<>();
    private static final Map<String, Boolean> NONE = new HashMap<>();

    private AttractReplays() {}

    @Nullable
    public static AttractPlayer player(String cartridgeId, long now) {
        // NONE caches ids that have no shipped replay; only clear makes them eligible for another
        // lookup.
        if (cartridgeId == null || cartridgeId.isEmpty() || NONE.containsKey(cartridgeId)) {
            return null;
        }
        Live live = LIVE.get(cartridgeId);
        if (live == null) {
            if (LIVE.size() >= MAX_PLAYERS) {
                return null;
            }
            Optional<Replay> replay = ShippedReplays.forCartridge(cartridgeId);
            AttractPlayer player = replay.map(AttractPlayer::of).orElse(null);
            if (player == null) {
                NONE.put(cartridgeId, Boolean.TRUE);
                return null;
            }
            live = new Live(player, new long[] {now});
            LIVE.put(cartridgeId, live);
        }
        // Refreshing the timestamp here keeps the player alive through tick. Example: an entry
        // last used at 100 is still advanced at tick 140 and removed at 141, since 141 - 100 = 41
        // > 40.
        live.lastUsed()[0] = now;
        return live.player();
    }

    public static void tick(long now) {
        // Entries are removed through the iterator, which lets the map be changed during the loop
        // without a ConcurrentModificationException.
        Iterator<Live> it = LIVE.values().iterator();
        while (it.hasNext()) {
            Live live = it.next();
            if (now - live.lastUsed()[0] > IDLE_TICKS) {
                it.remove();
                continue;
            }
            live.player().advance();
        }
    }

    public static int live() {
        return LIVE.size();
    }

    public static void clear() {
        LIVE.clear();
        NONE.clear();
    }
}
