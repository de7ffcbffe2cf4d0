package za.co.weldedor.neroarcade.cabinet;

import za.co.weldedor.neroarcade.bus.BusElection;

/**
 * What an {@link ArcadeCabinetBlockEntity} is to the bus right now.
 */
public enum BusRole
{
    /** A cabinet that is not linked to a bus. */
    SOLO,
    /** A linked cabinet that hosts the bus. */
    HOST,
    /** A linked cabinet whose host is a different cabinet. */
    NODE,
    /** A linked cabinet for which no host was found. */
    NODE_NO_HOST,
    /** A cabinet that cannot join because the bus is already full. */
    FULL,
    /** A bus in conflict. */
    CONFLICT;

    /** Maps an election result to a role. */
    public static BusRole of(BusElection.Role role)
    {
        return switch (role)
        {
            case HOST -> HOST;
            case NODE -> NODE;
            case NODE_NO_HOST -> NODE_NO_HOST;
            case CONFLICT -> CONFLICT;
        };
    }

    /** Decodes an ordinal, falling back to {@link #SOLO} for unknown values. */
    public static BusRole byOrdinal(int ordinal)
    {
        BusRole[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : SOLO;
    }

    /** True when this cabinet is part of a linked bus. */
    public boolean linked()
    {
        return this != SOLO;
    }
}
