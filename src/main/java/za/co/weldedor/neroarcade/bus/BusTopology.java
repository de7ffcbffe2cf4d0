package za.co.weldedor.neroarcade.bus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

/**
 * The shape of one link bus, found by flooding outward from its hub through
 * cables. Cabinets and marquees touching the flood are devices on the bus.
 * <ul>
 *   <li>{@code MAX_CABLES} — the flood follows at most this many cables.</li>
 *   <li>{@code MAX_CABINETS} — cabinets beyond this go to {@code overflow}.</li>
 *   <li>{@code MAX_MARQUEES} — marquees beyond this are dropped.</li>
 * </ul>
 * Cabinets claimed by another bus are listed in {@code conflicts}.
 *
 * @param busId the hub's {@link BlockPos#asLong}
 */
public record BusTopology(long busId,
                          BlockPos busPos,
                          List<BlockPos> cabinets,
                          List<BlockPos> marquees,
                          List<BlockPos> cables,
                          List<BlockPos> overflow,
                          List<BlockPos> conflicts) {

    public static final int MAX_CABLES = 16;
    public static final int MAX_CABINETS = 4;
    public static final int MAX_MARQUEES = 4;

    private static final int[][] OFFSETS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
    };

    public BusTopology {
        busPos = busPos.immutable();
        cabinets = List.copyOf(cabinets);
        marquees = List.copyOf(marquees);
        cables = List.copyOf(cables);
        overflow = List.copyOf(overflow);
        conflicts = List.copyOf(conflicts);
    }

    /** A bus with only its hub: no cables or devices. */
    public static BusTopology empty(BlockPos hub) {
        return new BusTopology(hub.asLong(), hub, List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /** {@link #discover} when multiplayer is enabled, otherwise {@link #empty}. */
    public static BusTopology discoverIf(boolean multiplayerEnabled, BlockPos hub, Supplier<BusTopology> discover) {
        return multiplayerEnabled ? discover.get() : empty(hub);
    }

    /**
     * Flood from {@code hub} breadth-first, visiting neighbours in
     * {@link #OFFSETS} order. Only cables are followed.
     *
     * @param claimedElsewhere tells whether a position is claimed by another
     *                         bus; may be null
     */
    public static BusTopology discover(BusWorld world, BlockPos hub, LongPredicate claimedElsewhere) {
        BlockPos origin = hub.immutable();
        List<BlockPos> cabinets = new ArrayList<>();
        List<BlockPos> marquees = new ArrayList<>();
        List<BlockPos> cables = new ArrayList<>();
        List<BlockPos> overflow = new ArrayList<>();
        List<BlockPos> conflicts = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        visited.add(origin.asLong());
        queue.add(origin);
        while (!queue.isEmpty()) {
            BlockPos at = queue.removeFirst();
            for (int[] o : OFFSETS) {
                BlockPos next = at.offset(o[0], o[1], o[2]);
                if (!visited.add(next.asLong())) continue;
                switch (world.nodeAt(next)) {
                    case CABLE -> {
                        if (cables.size() < MAX_CABLES) {
                            cables.add(next);
                            queue.addLast(next); // only cables extend the flood
                        }
                    }
                    case CABINET -> {
                        // A cabinet claimed by another bus is a conflict; beyond
                        // the cap it is overflow.
                        if (claimedElsewhere != null && claimedElsewhere.test(next.asLong())) {
                            conflicts.add(next);
                        } else if (cabinets.size() < MAX_CABINETS) {
                            cabinets.add(next);
                        } else {
                            overflow.add(next);
                        }
                    }
                    case MARQUEE -> {
                        // Only an unclaimed marquee joins, up to the cap.
                        boolean taken = claimedElsewhere != null && claimedElsewhere.test(next.asLong());
                        if (!taken && marquees.size() < MAX_MARQUEES) marquees.add(next);
                    }
                    // Other hubs and anything else are not followed.
                    default -> { }
                }
            }
        }
        return new BusTopology(origin.asLong(), origin, cabinets, marquees, cables, overflow, conflicts);
    }

    /** Every member position: the hub, its cables, cabinets and marquees. */
    public Set<Long> members() {
        Set<Long> out = new LinkedHashSet<>();
        out.add(busId);
        cables.forEach(p -> out.add(p.asLong()));
        cabinets.forEach(p -> out.add(p.asLong()));
        marquees.forEach(p -> out.add(p.asLong()));
        return out;
    }

    /**
     * This topology with {@code incumbents} seated ahead of other cabinets, up
     * to {@link #MAX_CABINETS}; the free seats go in flood order and the rest
     * become overflow.
     */
    public BusTopology keeping(List<BlockPos> incumbents) {
        if (overflow.isEmpty() || incumbents.isEmpty()) return this;
        List<BlockPos> all = new ArrayList<>(cabinets);
        all.addAll(overflow);
        Set<BlockPos> chosen = new HashSet<>();
        for (BlockPos p : all) {
            if (chosen.size() < MAX_CABINETS && incumbents.contains(p)) chosen.add(p);
        }
        for (BlockPos p : all) if (chosen.size() < MAX_CABINETS) chosen.add(p);
        List<BlockPos> in = new ArrayList<>();
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : all) (chosen.contains(p) ? in : out).add(p);
        return new BusTopology(busId, busPos, in, marquees, cables, out, conflicts);
    }

    /** Where a cabinet sits among this bus's cabinets, or -1. */
    public int indexOf(BlockPos cabinet) {
        return cabinets.indexOf(cabinet);
    }
}
