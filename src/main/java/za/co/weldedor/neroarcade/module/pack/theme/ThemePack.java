package za.co.weldedor.neroarcade.module.pack.theme;

import za.co.weldedor.neroarcade.module.ModuleRegistry;

/**
 * The built-in theme pack: {@code cindara_dusk}, {@code hangar}, and {@code terminal_green}.
 */
public final class ThemePack {
    private ThemePack() {}

    /** Register the pack's themes into the {@link ModuleRegistry}. */
    public static void registerAll() {
        ModuleRegistry.register(CindaraDuskTheme.INSTANCE);
        ModuleRegistry.register(HangarTheme.INSTANCE);
        ModuleRegistry.register(TerminalGreenTheme.INSTANCE);
    }
}
