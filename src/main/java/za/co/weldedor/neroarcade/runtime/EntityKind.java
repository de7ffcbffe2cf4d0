package za.co.weldedor.neroarcade.runtime;

/**
 * What an entity record is. Stored and sent as its ordinal (entity word 1), so the order is fixed.
 */
public enum EntityKind {
    PAWN, SEGMENT, HAZARD, PICKUP, EXIT, PROJECTILE, MARKER;

    private static final EntityKind[] VALUES = values();

    /** The kind for a stored ordinal, clamped into range so it is never null. */
    public static EntityKind byOrdinal(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }
}
