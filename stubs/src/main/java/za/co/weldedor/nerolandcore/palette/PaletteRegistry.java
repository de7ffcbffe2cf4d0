// Stand-in for NeroLandCore's palette registry: finishes shared between mods, by id.
package za.co.weldedor.nerolandcore.palette;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class PaletteRegistry {
    private static final Map<Identifier, Finish> FINISHES = new ConcurrentHashMap<>();

    private PaletteRegistry() {}

    public static Optional<Finish> getFinish(Identifier id) {
        return Optional.ofNullable(FINISHES.get(id));
    }

    public static void register(Finish finish) {
        FINISHES.put(finish.id(), finish);
    }
}
