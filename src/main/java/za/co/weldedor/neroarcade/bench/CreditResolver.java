package za.co.weldedor.neroarcade.bench;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Decides which name a draft keeps crediting once its author is stripped. Until a resolver is
 * installed, {@link #NONE} answers and every credit is dropped.
 */
@FunctionalInterface
public interface CreditResolver {

    /** Longest credit name kept; {@link #trim} cuts anything longer. */
    int MAX_CREDIT = 16;

    /** The default resolver: every credit is dropped. */
    CreditResolver NONE = (server, author, profileName) -> Optional.empty();

    /** The name to keep crediting for {@code author}, or empty to drop the credit. */
    Optional<String> creditFor(MinecraftServer server, UUID author, String profileName);

    /**
     * The stripped {@code profileName}, cut to {@link #MAX_CREDIT} characters, or empty when it is
     * null or blank.
     */
    static Optional<String> trim(String profileName) {
        if (profileName == null || profileName.isBlank()) {
            return Optional.empty();
        }
        String name = profileName.strip();
        return Optional.of(name.length() > MAX_CREDIT ? name.substring(0, MAX_CREDIT) : name);
    }

    /** Installs {@code resolver}; {@code null} restores {@link #NONE}. Last write wins. */
    static void install(CreditResolver resolver) {
        Holder.current = resolver == null ? NONE : resolver;
    }

    static CreditResolver current() {
        return Holder.current;
    }

    final class Holder {
        private static volatile CreditResolver current = NONE;

        private Holder() {}
    }
}
