package za.co.weldedor.neroarcade.module;

/**
 * The closed vocabulary of module behaviour facts. Names describe the fact meaning, never a module identity.
 */
public enum ModuleFlag {
    /** Adds to the score. */
    SCORES,
    /** Winning requires a score target; without a score source this contradicts the stack. */
    NEEDS_SCORE,
    /** Places or spawns an exit. */
    PLACES_EXIT,
    /** Spawns keys. */
    IS_KEY,
    /** Completing needs a held key. */
    NEEDS_KEY,

    /** Fires projectiles. */
    FIRES,
    /** Requires an aim control. */
    NEEDS_AIM,
    /** Restricts movement to one axis. */
    ONE_AXIS,
    /** Moves without player input. */
    AUTO_MOVE,

    /** Can kill the player (drives the "no threat" warning, not a hard reject). */
    LETHAL,
    /** Threatens other pawns. */
    LETHAL_TO_PAWNS,

    /** Needs more than one same-board seat. */
    MULTI_SEAT_ONLY,
    /** Provides a runtime opponent. */
    RUNTIME_OPPONENT,
    /** Can be cleared off the board (drives the clear-board fit check). */
    CLEARABLE,
    /** Only buttons exist. */
    BUTTONS_ONLY,
    /** Rewards clearing the board (drives the clear-board fit check). */
    NEEDS_CLEARABLE,
    /** Win condition is surviving a timer (drives the "no threat" warning). */
    SURVIVAL
}
