package za.co.weldedor.neroarcade.cabinet;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Which cabinet each player is seated at, across every dimension. A player
 * holds at most one seat.
 *
 * <p>Held in memory only: a seat does not survive a restart.
 */
public final class SeatRegistry {

    public static final SeatRegistry SERVER = new SeatRegistry();

    private final Map<UUID, SeatKey> seats = new HashMap<>();

    /** Claim {@code at} for {@code player}. {@code false} if they already hold another seat. */
    public boolean claim(UUID player, SeatKey at) {
        SeatKey current = seats.get(player);
        if (current != null) {
            return current.equals(at); // idempotent for the same seat, else refused
        }
        seats.put(player, at);
        return true;
    }

    /** Release the claim only if {@code at} is the seat that holds it. */
    public void release(UUID player, SeatKey at) {
        seats.remove(player, at);
    }

    public Optional<SeatKey> seatOf(UUID player) {
        return Optional.ofNullable(seats.get(player));
    }

    public boolean isSeated(UUID player) {
        return seats.containsKey(player);
    }

    /** Forget a player outright, whatever seat they hold. */
    public Optional<SeatKey> forget(UUID player) {
        return Optional.ofNullable(seats.remove(player));
    }

    public int size() {
        return seats.size();
    }

    public void clear() {
        seats.clear();
    }

    /** Cabinets are keyed by dimension, never by bare position. */
    public record SeatKey(String dimension, long pos) {
    }
}
