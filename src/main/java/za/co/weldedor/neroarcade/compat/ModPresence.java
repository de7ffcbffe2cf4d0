package za.co.weldedor.neroarcade.compat;

/**
 * Loader-neutral view of which mods are present, so {@link Seams} can be driven
 * off a plain probe rather than a loader API.
 */
@FunctionalInterface
public interface ModPresence {

    /** A presence probe that reports no mods loaded. */
    ModPresence NONE = modId -> false;

    /** Whether {@code modId} is currently loaded. */
    boolean isLoaded(String modId);
}
