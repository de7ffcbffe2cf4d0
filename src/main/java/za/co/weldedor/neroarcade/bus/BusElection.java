package za.co.weldedor.neroarcade.bus;

import java.util.List;

/**
 * Who speaks and who listens, decided from cartridge state.
 * <p>
 * The choice is a pure function of the bus's contents.
 * <p>
 * The rules: the HOST is the oldest inserted readable cartridge. Any other
 * cartridge is a CONFLICT. Links without a cartridge are NODEs numbered from
 * 1, or NODE_NO_HOST when there is no host. Conflicts and roles with no host
 * get seat -1.
 */
public final class BusElection {
    /**
     * One link of a bus.
     *
     * @param hasCartridge a cartridge is seated
     * @param readable the cartridge may host
     * @param insertedAt when the cartridge was seated; lower is older
     */
    public record Candidate(boolean hasCartridge, boolean readable, long insertedAt) {}

    public enum Role {
        /** Owns the session. */
        HOST,
        /** Connected to a host's session. */
        NODE,
        /** Present, but nothing holds a cartridge to host. */
        NODE_NO_HOST,
        /** More than one cartridge on the bus. */
        CONFLICT
    }

    /**
     * One link's part in the session on its bus.
     *
     * @param seat 0 for the host, 1 and up for nodes, -1 where there is no session
     */
    public record Part(Role role, int seat) {}

    private BusElection() {}

    /**
     * The host index: the oldest inserted readable cartridge, or -1 when
     * nothing on the bus can host.
     */
    public static int host(List<Candidate> links) {
        int best = -1;
        for (int i = 0; i < links.size(); i++) {
            Candidate c = links.get(i);
            if (!c.hasCartridge() || !c.readable()) continue;
            if (best < 0 || c.insertedAt() < links.get(best).insertedAt()) best = i;
        }
        return best;
    }

    /** Assign every link its part on this bus. NODE seats count in link order. */
    public static Part[] parts(List<Candidate> links) {
        int host = host(links);
        Part[] out = new Part[links.size()];
        int next = 1;
        for (int i = 0; i < links.size(); i++) {
            Candidate c = links.get(i);
            if (i == host) {
                out[i] = new Part(Role.HOST, 0);
            } else if (c.hasCartridge()) {
                out[i] = new Part(Role.CONFLICT, -1);
            } else if (host < 0) {
                out[i] = new Part(Role.NODE_NO_HOST, -1);
            } else {
                out[i] = new Part(Role.NODE, next++);
            }
        }
        return out;
    }
}
