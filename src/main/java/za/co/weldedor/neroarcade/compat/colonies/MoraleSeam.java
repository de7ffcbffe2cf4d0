package za.co.weldedor.neroarcade.compat.colonies;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Optional hook into NeroColonies, told when a match is played on a cabinet.
 */
public interface MoraleSeam {

    String MOD_ID = "nerocolonies";

    void onMatchPlayed(ServerLevel level, BlockPos cabinet);

    /** Does nothing. */
    MoraleSeam NO_OP = (level, cabinet) -> {};
}
