package za.co.weldedor.neroarcade.platform;

import java.nio.file.Path;
import java.util.List;

/** Loader introspection: environment, mod version, mod presence. */
public interface PlatformInfo {
    /** Current platform name. */
    String getPlatformName();

    /** True if in a development environment. */
    boolean isDevelopmentEnvironment();

    /** True if on the physical client. */
    boolean isClient();

    /** The NeroArcade mod version. */
    String getModVersion();

    /** True if a mod with the given id is present. */
    boolean isModLoaded(String modId);

    /** All loaded mod ids. */
    List<String> getLoadedModIds();

    /** Loader config dir. */
    Path getConfigDir();
}
