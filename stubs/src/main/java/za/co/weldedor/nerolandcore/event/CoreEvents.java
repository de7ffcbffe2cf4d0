// Stand-in for NeroLandCore's core event bus: progression gate changes, delivered to listeners.
package za.co.weldedor.nerolandcore.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import za.co.weldedor.nerolandcore.progression.GateScope;

public final class CoreEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore");
    private static final List<Consumer<ProgressionChange>> PROGRESSION = new CopyOnWriteArrayList<>();

    /** A gate opened ({@code open}) or closed for {@code target} (a UUID string for {@link GateScope#PLAYER}). */
    public record ProgressionChange(boolean open, GateScope scope, Identifier gate, String target) {}

    private CoreEvents() {}

    public static void onProgression(Consumer<ProgressionChange> listener) {
        PROGRESSION.add(listener);
    }

    /** Called by the progression gates; a failing listener is logged and the rest still run. */
    public static void fireProgression(ProgressionChange change) {
        for (Consumer<ProgressionChange> listener : PROGRESSION) {
            try {
                listener.accept(change);
            } catch (RuntimeException e) {
                LOGGER.warn("Progression listener failed for {}", change.gate(), e);
            }
        }
    }
}
