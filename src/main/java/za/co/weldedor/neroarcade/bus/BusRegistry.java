package za.co.weldedor.neroarcade.bus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Every bus on the server, with a map from each member position to its bus.
 * <p>
 * Block changes only mark buses dirty; the sessions watching a bus recompute
 * it when they consume the flag.
 */
public final class BusRegistry {
    /** The server-wide registry. */
    public static final BusRegistry SERVER = new BusRegistry();

    /** Buses, members and claims of one dimension. */
    private static final class Dim {
        final Map<Long, BusTopology> buses = new HashMap<>();
        /** flatpos of a member -> its bus id. */
        final Map<Long, Long> members = new HashMap<>();
        /** flatpos of a claimed node (cabinet or marquee) -> its holder. */
        final Map<Long, Long> claims = new HashMap<>();
        /** Buses changed since their sessions last looked. */
        final Set<Long> dirty = new HashSet<>();
    }

    private final Map<String, Dim> dims = new HashMap<>();

    private Dim dim(String dimension) {
        return dims.computeIfAbsent(dimension, k -> new Dim());
    }

    /**
     * Is this node claimed by a bus other than {@code busId}? Claims are
     * written by {@link #put}.
     */
    public boolean claimedElsewhere(String dimension, long pos, long busId) {
        Long holder = dim(dimension).claims.get(pos);
        return holder != null && holder != busId;
    }

    public void put(String dimension, BusTopology topology) {
        Dim d = dim(dimension);
        forget(d, topology.busId());
        d.buses.put(topology.busId(), topology);
        for (long m : topology.members()) d.members.put(m, topology.busId());
        topology.cabinets().forEach(p -> d.claims.put(p.asLong(), topology.busId()));
        topology.marquees().forEach(p -> d.claims.put(p.asLong(), topology.busId()));
    }

    /** Remove a bus, returning its last topology or null. */
    @Nullable
    public BusTopology remove(String dimension, long busId) {
        Dim d = dims.get(dimension);
        if (d == null) return null;
        BusTopology old = d.buses.get(busId);
        forget(d, busId);
        d.dirty.remove(busId);
        return old;
    }

    private static void forget(Dim d, long busId) {
        BusTopology old = d.buses.remove(busId);
        if (old == null) return;
        d.members.values().removeIf(id -> id == busId);
        d.claims.values().removeIf(id -> id == busId);
    }

    @Nullable
    public BusTopology get(String dimension, long busId) {
        Dim d = dims.get(dimension);
        return d == null ? null : d.buses.get(busId);
    }

    /** The bus claiming the cabinet or marquee at {@code pos}, or 0 when none does. */
    public long busOf(String dimension, long pos) {
        Dim d = dims.get(dimension);
        Long id = d == null ? null : d.claims.get(pos);
        return id == null ? 0L : id;
    }

    /**
     * A block changed at {@code pos}: dirty the buses containing that position
     * or any of its six neighbours.
     */
    public void touch(String dimension, BlockPos pos) {
        Dim d = dims.get(dimension);
        if (d == null) return;
        for (int[] o : AROUND) {
            Long bus = d.members.get(BlockPos.asLong(pos.getX() + o[0], pos.getY() + o[1], pos.getZ() + o[2]));
            if (bus != null) d.dirty.add(bus);
        }
    }

    private static final int[][] AROUND = {
            {0, 0, 0}, {0, -1, 0}, {0, 1, 0},
            {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /** Force the named bus to refresh. */
    public void markDirty(String dimension, long busId) {
        if (busId != 0) dim(dimension).dirty.add(busId);
    }

    /** Whether {@code busId} changed since last consumed; clears the flag. */
    public boolean consumeDirty(String dimension, long busId) {
        Dim d = dims.get(dimension);
        return d != null && d.dirty.remove(busId);
    }

    /** How many buses are tracked server-wide. */
    public int busCount() {
        int n = 0;
        for (Dim d : dims.values()) n += d.buses.size();
        return n;
    }

    /** Drop every bus. */
    public void clear() {
        dims.clear();
    }
}
