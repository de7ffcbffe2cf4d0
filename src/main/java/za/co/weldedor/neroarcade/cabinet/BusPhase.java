package za.co.weldedor.neroarcade.cabinet;

import java.util.Locale;

/**
 * The phases of a bus match.
 */
public enum BusPhase
{
    IDLE,
    LOBBY,
    COUNTDOWN,
    PLAYING,
    RESULTS;

    /** True during the countdown and while playing. */
    public boolean running()
    {
        return this == COUNTDOWN || this == PLAYING;
    }

    /** The translation key of this phase's label. */
    public String langKey()
    {
        return "neroarcade.phase." + name().toLowerCase(Locale.ROOT);
    }
}
