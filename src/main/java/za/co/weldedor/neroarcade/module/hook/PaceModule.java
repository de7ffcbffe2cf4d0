package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * Scales world simulation cadence through an integer divisor.
 */
public interface PaceModule extends ArcadeModule {

    /**
     * Fixed as a default, so every pace implementation reports PACE without overriding it.
     */
    @Override
    default ModuleType type() {
        return ModuleType.PACE;
    }

    /** The pace divisor for this context. */
    int divisor(ModuleContext ctx);
}
