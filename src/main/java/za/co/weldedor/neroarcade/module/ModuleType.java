package za.co.weldedor.neroarcade.module;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;
import java.util.Optional;

/**
 * The ten module slots. {@link #key()} is the lowercase name used for the registry-path prefix,
 * translation keys and the codec.
 */
public enum ModuleType {
    // slot, maxStack, colour
    ARENA(0, 1, 0x2FE3FF),          // sky blue
    PAWN(1, 1, 0xFF3FA4),           // pink
    RULE(2, 1, 0xFFB347),           // orange
    HAZARD(3, 3, 0xFF5C5C),         // red
    PICKUP(4, 3, 0x58E07A),         // green
    CONTROL(5, 1, 0xE8ECF4),        // pale grey
    PACE(6, 1, 0xB48CFF),           // lavender
    MODIFIER(7, 1, 0x8F62FF),       // purple
    MULTIPLAYER(8, 1, 0x22B8D8),    // cyan
    THEME(9, 1, 0xFF8CCF);          // light pink

    public final int slot;
    public final int maxStack;
    public final int colour;

    ModuleType(int slot, int maxStack, int colour) {
        this.slot = slot;
        this.maxStack = maxStack;
        this.colour = colour;
    }

    /** Lowercase enum name. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "slot.neroarcade." + key();
    }

    public String descLangKey() {
        return langKey() + ".desc";
    }

    /** Whether a slot can hold more than one module of this type. */
    public boolean stacks() {
        return maxStack > 1;
    }

    public static final Codec<ModuleType> CODEC = Codec.STRING.comapFlatMap(key ->
            byKey(key).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "unknown module slot: " + key)),
            ModuleType::key
    );

    public static Optional<ModuleType> byKey(String key) {
        for (ModuleType type : values()) {
            if (type.key().equals(key)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
