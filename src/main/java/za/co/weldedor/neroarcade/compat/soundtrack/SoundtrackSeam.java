package za.co.weldedor.neroarcade.compat.soundtrack;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.hook.ThemeSpec;

/**
 * A cabinet theme's optional soundtrack: a NeroNotes disc.
 */
public interface SoundtrackSeam {

    /** The soundtrack mod. */
    String MOD_ID = "neronotes";

    /**
     * @return the disc for the theme's soundtrack, or {@link Optional#empty()}.
     */
    Optional<Identifier> diskFor(ThemeSpec theme);

    /** Nothing plays. */
    SoundtrackSeam NO_OP = theme -> Optional.empty();
}
