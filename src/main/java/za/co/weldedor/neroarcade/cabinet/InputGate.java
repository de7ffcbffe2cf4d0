package za.co.weldedor.neroarcade.cabinet;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The host's check on an incoming input packet.
 */
public final class InputGate
{
    /** Length of the rate-limit window in ticks. */
    public static final int WINDOW_TICKS = 20;

    /** The verdict on one packet. */
    public enum Verdict
    {
        ACCEPTED,
        /** Nobody holds the seat. */
        NO_SEAT,
        /** The seat is held by a different player. */
        WRONG_PLAYER,
        /** The packet names a different match than the host is running. */
        STALE_MATCH,
        /** Over the per-window ceiling: counted and dropped. */
        RATE_LIMITED;

        public boolean accepted()
        {
            return this == ACCEPTED;
        }
    }

    private InputGate()
    {
    }

    /**
     * Judges one input packet and, when accepted, latches its input on the seat.
     * Mutates the seat's rate window and dropped-input count.
     */
    public static Verdict offer(@Nullable Seat seat, UUID sender, int packetMatchId,
                                int hostMatchId, SeatInput input, long gameTime,
                                int maxPerSecond)
    {
        if (seat == null) return Verdict.NO_SEAT;
        if (!seat.playerUuid.equals(sender)) return Verdict.WRONG_PLAYER;

        if (packetMatchId != hostMatchId)
        {
            seat.droppedInputs++;
            return Verdict.STALE_MATCH;
        }

        // Start a new window on first use, after it expires, or if the clock went backwards.
        if (seat.secondStartedAt == Long.MIN_VALUE
            || gameTime - seat.secondStartedAt >= WINDOW_TICKS
            || gameTime < seat.secondStartedAt)
        {
            seat.secondStartedAt = gameTime;
            seat.inputsThisSecond = 0;
        }
        if (seat.inputsThisSecond >= maxPerSecond)
        {
            seat.droppedInputs++;
            return Verdict.RATE_LIMITED;
        }
        seat.inputsThisSecond++;
        seat.latched = input == null ? SeatInput.NONE : input;
        seat.lastInputTick = gameTime;
        return Verdict.ACCEPTED;
    }
}
