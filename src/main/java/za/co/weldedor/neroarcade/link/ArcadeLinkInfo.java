package za.co.weldedor.neroarcade.link;

import java.util.function.Supplier;

import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.nerolandcore.link.LinkModuleInfo;

/**
 * The static half of {@link NeroArcadeLinkModule} — the module info built from constants and
 * the mod version, without a running server.
 */
final class ArcadeLinkInfo {

    private ArcadeLinkInfo() {}

    static LinkModuleInfo info() {
        return info(ArcadeLinkInfo::liveVersion);
    }

    /**
     * Seam: a test supplies the version. A supplier that throws, or returns {@code null} or a
     * blank string, yields {@code "unknown"}.
     */
    static LinkModuleInfo info(Supplier<String> version) {
        String v;
        try {
            v = version.get();
        } catch (RuntimeException | LinkageError e) {
            v = null;
        }
        // A null or blank version is reported as "unknown", so the version field is never empty.
        return new LinkModuleInfo(
            "neroarcade",
            v == null || v.isBlank() ? "unknown" : v,
            NeroArcadeLinkModule.SCHEMA_VERSION,
            NeroArcadeLinkModule.SECTIONS,
            NeroArcadeLinkModule.ACTIONS);
    }

    private static String liveVersion() {
        return Services.PLATFORM.getModVersion();
    }
}
