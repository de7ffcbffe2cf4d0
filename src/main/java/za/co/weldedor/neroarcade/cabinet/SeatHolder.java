package za.co.weldedor.neroarcade.cabinet;

import org.jetbrains.annotations.Nullable;

/**
 * Something a player can hold a seat at.
 */
public interface SeatHolder
{
    /** The host of this holder's match, or null. */
    @Nullable
    MatchHost matchHost();

    /** This holder's own seat, or null. */
    @Nullable
    Seat heldSeat();

    /** Drops whoever holds this holder's seat. */
    void dropSeat(DropReason why);

    /** Counts a refused input packet. */
    void countRejectedInput();
}
