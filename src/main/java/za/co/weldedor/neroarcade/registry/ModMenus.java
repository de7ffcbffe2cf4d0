/*
 * Registers three menu types, each built from its menu class's constructor reference with the
 * vanilla feature flag set. The set does not tie the menus to any experimental feature. Entries
 * are created when the class initializes.
 */
package za.co.weldedor.neroarcade.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

import za.co.weldedor.neroarcade.bench.GameBenchMenu;
import za.co.weldedor.neroarcade.duplicator.DuplicatorMenu;
import za.co.weldedor.neroarcade.exchange.ExchangeMenu;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/**
 * Menu types, built from the menus' client-side constructors.
 */
public final class ModMenus {

    public static final RegistrationProvider<MenuType<?>> MENUS =
            RegistrationProvider.get(Registries.MENU, "neroarcade");

    /**
     * GameBenchMenu::new is the constructor the menu type calls to build its instance, so its
     * signature must match what MenuType expects.
     */
    public static final RegistryEntry<MenuType<GameBenchMenu>> GAME_BENCH =
            MENUS.register(
                    "game_bench",
                    key -> new MenuType<>(GameBenchMenu::new, FeatureFlags.VANILLA_SET));

    public static final RegistryEntry<MenuType<DuplicatorMenu>> CARTRIDGE_DUPLICATOR =
            MENUS.register(
                    "cartridge_duplicator",
                    key -> new MenuType<>(DuplicatorMenu::new, FeatureFlags.VANILLA_SET));

    public static final RegistryEntry<MenuType<ExchangeMenu>> ARCADE_EXCHANGE =
            MENUS.register(
                    "arcade_exchange",
                    key -> new MenuType<>(ExchangeMenu::new, FeatureFlags.VANILLA_SET));

    /**
     * Private because the class holds only static registrations.
     */
    private ModMenus() {}

    /** Loads the class, which registers its entries. */
    public static void init() {
        // Intentionally empty. The class object exists once the loader references it.
    }
}
