// Stand-in for NeroLandCore's threshold events: a mod announces that a running count crossed a rung.
package za.co.weldedor.nerolandcore.event;

import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThresholdEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore");

    /** {@code magnitude} in {@code scope} on {@code channel} reached {@code rung}; {@code rising} while it counts up. */
    public record ThresholdCrossing(Identifier channel, String scope, long magnitude, long rung, boolean rising) {}

    private ThresholdEvents() {}

    /** Nothing listens on the stand-in: the crossing is logged at debug. */
    public static void fire(String modId, ThresholdCrossing crossing) {
        LOGGER.debug("[{}] threshold {}", modId, crossing);
    }
}
