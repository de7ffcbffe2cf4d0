/*
 * Registers the arcade's custom statistics under the "neroarcade" namespace through a shared
 * registration provider; calling init loads this class, which runs the static registrations.
 */
package za.co.weldedor.neroarcade.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModStats {
    public static final RegistrationProvider<Identifier> STATS =
            RegistrationProvider.get(Registries.CUSTOM_STAT, "neroarcade");
    /**
     * The factory ignores its key and rebuilds the same namespace and path as the registered name.
     */
    public static final RegistrationProvider.RegistryEntry<Identifier> MATCHES_WON = STATS.register(
            "matches_won",
            key -> Identifier.fromNamespaceAndPath("neroarcade", "matches_won"));

    private ModStats() {
    }

    /**
     * Empty on purpose: the call alone triggers class initialization.
     */
    public static void init() {
    }
}
