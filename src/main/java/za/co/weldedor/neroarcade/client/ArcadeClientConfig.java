/*
 * Reads client-side arcade settings and falls back when a config read throws; the screen render
 * range combines the server budget with the local setting through effectiveRange.
 */
package za.co.weldedor.neroarcade.client;

import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.runtime.Budgets;

public final class ArcadeClientConfig {
    private ArcadeClientConfig() {
    }

    /**
     * A failed config read turns scanlines off instead of throwing.
     */
    public static boolean scanlines() { try { return NeroArcadeConfig.CLIENT_SCANLINES.get(); } catch (RuntimeException ignored) { return false; } }
    public static int screenRenderRange() {
        int server = Budgets.screenRenderRange();
        int local = 0;
        try {
            local = NeroArcadeConfig.CLIENT_SCREEN_RENDER_RANGE.get();
        } catch (RuntimeException ignored) {
            local = 0;
        }
        return effectiveRange(server, local);
    }

    // A client preference may lower the server's range, never raise it; zero or less means no preference.
    public static int effectiveRange(int server, int local) {
        // For example, server 48 with local 16 gives 16, and local 0 gives 48.
        return local <= 0 ? server : Math.min(server, local);
    }
}
