package za.co.weldedor.neroarcade.cabinet;

import java.util.Locale;

/**
 * Why a player's seat ended. Shown to the player.
 */
public enum DropReason
{
    ESC,
    RANGE,
    LOGOUT,
    BROKEN,
    ADMIN,
    ERASED,
    HOST_GONE,
    POWER,
    SLEEP,
    FAULT;

    /** The translation key of the message the player sees. */
    public String langKey()
    {
        return "neroarcade.seat.dropped." + name().toLowerCase(Locale.ROOT);
    }
}
