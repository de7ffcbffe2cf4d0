package za.co.weldedor.neroarcade.runtime;

/**
 * Bounces an entity off a pawn.
 */
public final class Deflect {
    private Deflect() {
    }

    /** Reverses the entity's velocity (words 4 and 5) so it heads back the way it came; gone ids are ignored. */
    public static void reflect(MatchState state, int entityId) {
        if (state.exists(entityId)) {
            state.set(entityId, 4, -state.get(entityId, 4));
            state.set(entityId, 5, -state.get(entityId, 5));
        }
    }
}
