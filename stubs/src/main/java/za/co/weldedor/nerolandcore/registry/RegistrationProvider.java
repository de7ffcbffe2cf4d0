// Stand-in for NeroLandCore's multi-loader registration helper: registers a mod's entries into the stand-in registries.
package za.co.weldedor.nerolandcore.registry;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RegistrationProvider<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore");

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final Registry<T> registry;
    private final String modId;

    private RegistrationProvider(ResourceKey<? extends Registry<T>> registryKey, String modId) {
        this.registryKey = registryKey;
        this.registry = BuiltInRegistries.get(registryKey);
        this.modId = modId;
    }

    public static <T> RegistrationProvider<T> get(ResourceKey<? extends Registry<T>> registry, String modId) {
        return new RegistrationProvider<>(registry, modId);
    }

    /** Builds the entry from its key and registers it at once, so it is there whether or not a loader bus attaches. */
    public <I extends T> RegistryEntry<I> register(String name, Function<ResourceKey<T>, ? extends I> factory) {
        ResourceKey<T> key = ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(modId, name));
        I value = factory.apply(key);
        Registry.register(registry, key, value);
        return new RegistryEntry<>(value);
    }

    /** A loader's mod bus (Forge bus group or NeoForge event bus): entries are already registered, nothing is deferred. */
    public static void attach(Object bus) {
        LOGGER.debug("Registration attached to {}; entries were registered when declared", bus);
    }

    /** A registered entry. */
    public static final class RegistryEntry<T> implements Supplier<T> {
        private final T value;

        RegistryEntry(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }
    }
}
