/*
 * Holds the baseline module id for each slot that has one, and checks at startup that each of
 * these ids is registered. defaultFor maps a ModuleType to its id and returns empty for HAZARD,
 * PICKUP and MODIFIER. verify walks every type, looks each default up in ModuleRegistry under that
 * slot's hook interface, and throws IllegalStateException on the first one it cannot find. It can
 * only pass after the default modules have been registered.
 */
package za.co.weldedor.neroarcade.module;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered baseline that completes every selection. When a required default cannot resolve,
 * verification fails loudly rather than silently producing a non-functional cabinet.
 */
public final class ModuleDefaults {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroArcade");

    /**
     * Each id lives in the neroarcade namespace through id(); ModuleRegistry.register accepts one
     * only if its path starts with its slot's type key and a slash.
     */
    public static final Identifier ARENA = id("arena/grid_16");
    public static final Identifier PAWN = id("pawn/cursor");
    public static final Identifier RULE = id("rule/survive_time");
    public static final Identifier CONTROL = id("control/four_way");
    public static final Identifier PACE = id("pace/steady");
    public static final Identifier MULTIPLAYER = id("multiplayer/solo");
    public static final Identifier THEME = id("theme/neon_void");

    private ModuleDefaults() {}

    public static Optional<Identifier> defaultFor(ModuleType type) {
        // The switch is exhaustive, so a new ModuleType constant will not compile until it is
        // given a case here; a null result becomes an empty Optional.
        return Optional.ofNullable(switch (type) {
            case ARENA -> ARENA;
            case PAWN -> PAWN;
            case RULE -> RULE;
            case CONTROL -> CONTROL;
            case PACE -> PACE;
            case MULTIPLAYER -> MULTIPLAYER;
            case THEME -> THEME;
            case HAZARD, PICKUP, MODIFIER -> null;
        });
    }

    /** Throws if any default id is not registered with its slot's hook. */
    public static void verify() {
        for (ModuleType type : ModuleType.values()) {
            Optional<Identifier> id = defaultFor(type);
            // The lookup also requires the module to implement the slot's hook, so an id
            // registered under a different hook counts as missing.
            if (id.isPresent() && ModuleRegistry.get(id.get(), ModuleRegistry.hookOf(type)).isEmpty()) {
                String message = "NeroArcade cannot start: the default " + type.key() + " module " + id.get()
                        + " is not registered. The module pack is broken; reinstall NeroArcade.";
                LOGGER.error("[NeroArcade] {}", message);
                // The message is logged before the throw, so it still reaches the log if a caller
                // swallows the exception.
                throw new IllegalStateException(message);
            }
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neroarcade", path);
    }
}
