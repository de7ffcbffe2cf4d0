package za.co.weldedor.neroarcade.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.cabinet.BusPhase;

/**
 * What a cabinet shows, as one block state.
 */
public enum CabinetStatus implements StringRepresentable {

    /** No cartridge inserted. */
    OFF,
    /** Cartridge inserted, readable and powered, idle. */
    READY,
    /** A session is counting down, running or showing results. */
    PLAYING,
    LINKED,
    /** A cartridge is inserted but cannot be read. */
    LOCKED,
    /** Cartridge inserted and readable, but the cabinet has no power. */
    NO_POWER;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The block light: 0 when off or unpowered, otherwise 7.
     */
    public int blockLight() {
        return this == OFF || this == NO_POWER ? 0 : 7;
    }

    /**
     * The translation key for this status.
     */
    public String langKey() {
        return "neroarcade.cabinet.status." + getSerializedName();
    }

    /**
     * Derive the status from the cabinet's live state, most urgent first.
     *
     * @param hasCartridge whether a cartridge is inserted
     * @param readable     whether the cartridge can be read here
     * @param power        whether the cabinet is powered
     * @param phase        the current bus phase, or null when there is none
     * @return the status to show
     */
    public static CabinetStatus of(boolean hasCartridge, boolean readable, boolean power,
            @Nullable BusPhase phase) {
        if (!hasCartridge) {
            return OFF;
        }
        if (!readable) {
            return LOCKED;
        }
        if (!power) {
            return NO_POWER;
        }
        if (phase == null) {
            return READY;
        }
        return switch (phase) {
            case COUNTDOWN, PLAYING, RESULTS -> PLAYING;
            default -> READY;
        };
    }
}
