package za.co.weldedor.neroarcade.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

/**
 * The mod's {@link SoundEvent}s: one variable-range event for every name in
 * {@link ArcadeIds#SOUNDS}.
 */
public final class ModSounds {

    public static final RegistrationProvider<SoundEvent> SOUNDS =
            RegistrationProvider.get(Registries.SOUND_EVENT, "neroarcade");

    /** Every registered sound, by name. */
    private static final Map<String, RegistryEntry<SoundEvent>> BY_KEY = new LinkedHashMap<>();

    static {
        for (String key : ArcadeIds.SOUNDS) {
            BY_KEY.put(key, SOUNDS.register(key, k -> SoundEvent.createVariableRangeEvent(k.identifier())));
        }
    }

    /** The cabinet's sounds, plus the bench's confirmation. */
    public static final RegistryEntry<SoundEvent> CABINET_INSERT = BY_KEY.get("cabinet.insert");
    public static final RegistryEntry<SoundEvent> CABINET_START = BY_KEY.get("cabinet.start");
    public static final RegistryEntry<SoundEvent> CABINET_DENY = BY_KEY.get("cabinet.deny");
    public static final RegistryEntry<SoundEvent> CABINET_WIN = BY_KEY.get("cabinet.win");
    public static final RegistryEntry<SoundEvent> CABINET_LOSE = BY_KEY.get("cabinet.lose");
    public static final RegistryEntry<SoundEvent> BENCH_SAVE = BY_KEY.get("bench.save");

    private ModSounds() {}

    public static RegistryEntry<SoundEvent> get(String key) {
        return BY_KEY.get(key);
    }

    /** Loads the class, which registers its entries. */
    public static void init() {
        // Registrations register themselves.
    }
}
