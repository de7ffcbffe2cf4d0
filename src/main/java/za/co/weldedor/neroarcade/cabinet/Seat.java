package za.co.weldedor.neroarcade.cabinet;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * One player's claim on one seat of a match.
 */
public final class Seat
{
    public final int seat;
    public final UUID playerUuid;
    public final long joinedAt;

    /** The position of this seat's cabinet, or null when unknown. */
    @Nullable
    public final BlockPos at;

    boolean ready;

    /** Latched host-side input: only overwritten when a packet passes the gate. */
    long lastInputTick;
    SeatInput latched = SeatInput.NONE;

    /** Rate-limit window, counted on the host. */
    int inputsThisSecond;
    long secondStartedAt = Long.MIN_VALUE;

    /** Number of refused inputs. */
    int droppedInputs;

    public Seat(int seat, UUID playerUuid, long joinedAt)
    {
        this(seat, playerUuid, joinedAt, null);
    }

    public Seat(int seat, UUID playerUuid, long joinedAt, @Nullable BlockPos at)
    {
        this.seat = seat;
        this.playerUuid = playerUuid;
        this.joinedAt = joinedAt;
        this.at = at == null ? null : at.immutable();
    }

    public boolean ready()
    {
        return ready;
    }

    public SeatInput latched()
    {
        return latched;
    }

    public int droppedInputs()
    {
        return droppedInputs;
    }

    /**
     * True when {@code seat} is held by {@code player}. A null seat is held by nobody.
     */
    public static boolean heldBy(@Nullable Seat seat, UUID player)
    {
        return seat != null && seat.playerUuid.equals(player);
    }
}
