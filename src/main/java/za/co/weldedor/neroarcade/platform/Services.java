package za.co.weldedor.neroarcade.platform;

import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * The running loader's {@link PlatformInfo} and {@link NetworkPlatform}, found with {@link ServiceLoader}.
 *
 * <p>The jar lists every loader's implementations. A loader's {@code PlatformInfo} only loads while
 * that loader runs (it needs its loader's API), so the first that loads is the running loader's; its
 * {@code NetworkPlatform} is the one in the same package.
 */
public final class Services {
    public static PlatformInfo PLATFORM;
    public static NetworkPlatform NETWORK;

    private Services() {
    }

    public static void init() {
        PLATFORM = ServiceLoader.load(PlatformInfo.class, PlatformInfo.class.getClassLoader()).stream()
                .map(Services::tryGet)
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("[NeroArcade] no platform for the running loader"));
        String loader = PLATFORM.getClass().getPackageName();
        NETWORK = ServiceLoader.load(NetworkPlatform.class, NetworkPlatform.class.getClassLoader()).stream()
                .filter(provider -> provider.type().getPackageName().equals(loader))
                .findFirst()
                .map(ServiceLoader.Provider::get)
                .orElseThrow(() -> new IllegalStateException("[NeroArcade] no network for " + PLATFORM.getPlatformName()));
    }

    /** The provider's instance, or null when its loader is not the one running. */
    private static PlatformInfo tryGet(ServiceLoader.Provider<PlatformInfo> provider) {
        try {
            return provider.get();
        } catch (ServiceConfigurationError | LinkageError e) {
            return null;
        }
    }
}
