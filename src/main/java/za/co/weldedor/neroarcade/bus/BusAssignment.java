package za.co.weldedor.neroarcade.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Assigns links to seats over several ticks and keeps them ({@link BusElection}
 * is the instant, stateless version).
 * <p>
 * A node that already has a seat keeps it while it stays present and seated,
 * and while the incumbent host is running, the other members keep the parts
 * they were last given.
 */
public final class BusAssignment {
    /** Highest node seat; the host is 0. */
    static final int MAX_INDEX = 3;

    /** One member of a bus frame. */
    public record Member(long key, boolean hasCartridge, boolean readable,
                         long insertedAt, boolean running, boolean seated) {}

    /** What each present member was last handed. */
    private final Map<Long, BusElection.Part> last = new HashMap<>();
    @Nullable
    private Long hostKey;

    /** The member currently holding the host seat, or null. */
    @Nullable
    public Long hostKey() { return hostKey; }

    public void clear() { last.clear(); hostKey = null; }

    /**
     * Label one bus frame.
     *
     * @param members the frame's members in a stable order
     * @return one part per member, index-aligned
     */
    public BusElection.Part[] assign(List<Member> members) {
        Set<Long> present = new HashSet<>();
        for (Member m : members) present.add(m.key());
        last.keySet().retainAll(present);

        // The incumbent host keeps the seat while its cartridge stays readable;
        // otherwise the oldest readable cartridge of a non-running member wins.
        int host = -1;
        boolean incumbent = false;
        if (hostKey != null) {
            for (int i = 0; i < members.size(); i++) {
                Member m = members.get(i);
                if (m.key() == hostKey && m.hasCartridge() && m.readable()) {
                    host = i;
                    incumbent = true;
                }
            }
        }
        if (host < 0) {
            List<BusElection.Candidate> candidates = new ArrayList<>();
            for (Member m : members) {
                candidates.add(new BusElection.Candidate(m.hasCartridge(), m.readable() && !m.running(),
                        m.insertedAt()));
            }
            host = BusElection.host(candidates);
            if (host < 0) {
                // No idle readable cartridge: fall back to the first readable
                // one, even if its member is running.
                for (int i = 0; i < members.size() && host < 0; i++) {
                    if (members.get(i).hasCartridge() && members.get(i).readable()) host = i;
                }
            }
        }
        hostKey = host < 0 ? null : members.get(host).key();
        boolean frozen = incumbent && members.get(host).running();

        BusElection.Part[] out = new BusElection.Part[members.size()];
        boolean[] decided = new boolean[members.size()];
        Set<Integer> used = new HashSet<>();

        if (host >= 0) {
            out[host] = new BusElection.Part(BusElection.Role.HOST, 0);
            decided[host] = true;
            used.add(0);
        }

        // Pass 1 — everyone who keeps what they are.
        for (int i = 0; i < members.size(); i++) {
            if (decided[i]) continue;
            Member m = members.get(i);
            BusElection.Part prev = last.get(m.key());
            // A former host never keeps its old part.
            if (prev != null && prev.role() == BusElection.Role.HOST) prev = null;

            if (m.running()) {
                // A running member takes no part.
                out[i] = null;
                decided[i] = true;
            } else if (frozen && prev != null) {
                out[i] = prev; decided[i] = true;
                if (prev.seat() > 0) used.add(prev.seat());
            } else if (m.hasCartridge()) {
                // Another cartridge besides the host's is a conflict.
                out[i] = new BusElection.Part(BusElection.Role.CONFLICT, -1); decided[i] = true;
            } else if (host < 0) {
                out[i] = new BusElection.Part(BusElection.Role.NODE_NO_HOST, -1); decided[i] = true;
            } else if (m.seated() && prev != null && prev.role() == BusElection.Role.NODE
                    && prev.seat() > 0 && prev.seat() <= MAX_INDEX && used.add(prev.seat())) {
                out[i] = prev; decided[i] = true;
            }
        }

        // Pass 2 — newcomers take the lowest free seat. The keepers are settled
        // first so a newcomer earlier in the list cannot take a kept seat.
        for (int i = 0; i < members.size(); i++) {
            if (decided[i]) continue;
            int index = -1;
            for (int s = 1; s <= MAX_INDEX; s++) if (!used.contains(s)) { index = s; break; }
            if (index < 0) {
                out[i] = new BusElection.Part(BusElection.Role.NODE_NO_HOST, -1);
            } else {
                used.add(index);
                out[i] = new BusElection.Part(BusElection.Role.NODE, index);
            }
        }

        for (int i = 0; i < members.size(); i++) {
            if (out[i] != null) last.put(members.get(i).key(), out[i]);
            else last.remove(members.get(i).key());
        }
        return out;
    }

    /** The stream's slot count: as wide as its highest seat, never below one. */
    public static int slots(BusElection.Part[] parts) {
        int max = -1;
        for (BusElection.Part p : parts) if (p != null && p.seat() > max) max = p.seat();
        return Math.max(1, max + 1);
    }

    /** Members holding a seat, the host included. */
    public static int present(BusElection.Part[] parts) {
        int n = 0;
        for (BusElection.Part p : parts) if (p != null && p.seat() >= 0) n++;
        return n;
    }
}
