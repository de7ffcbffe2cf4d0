package za.co.weldedor.neroarcade.bench;

import java.util.function.IntPredicate;

import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * The game-bench rack layout, derived from {@link ModuleType}. A module with
 * {@code maxStack = n} occupies {@code n} consecutive chip slots. The tray is one final slot
 * after the rack.
 */
public final class BenchSlots {

    private BenchSlots() {}

    /** Number of chip slots in the rack. */
    public static final int CHIP_SLOTS = 14;

    /** The blank-cartridge tray slot. */
    public static final int TRAY = CHIP_SLOTS;

    /** Total container slots carried by the bench's {@link net.minecraft.world.SimpleContainer}. */
    public static final int SIZE = TRAY + 1;

    private static final int[] FIRST = new int[ModuleType.values().length];
    private static final ModuleType[] TYPE_AT = new ModuleType[CHIP_SLOTS];
    private static final int[] STACK_AT = new int[CHIP_SLOTS];

    static {
        int index = 0;
        for (ModuleType type : ModuleType.values()) {
            FIRST[type.ordinal()] = index;
            for (int s = 0; s < type.maxStack; s++) {
                TYPE_AT[index] = type;
                STACK_AT[index] = s;
                index++;
            }
        }
        if (index != CHIP_SLOTS) {
            throw new IllegalStateException("bench rack must be " + CHIP_SLOTS + " slots, is " + index);
        }
    }

    /** Container slot index of {@code type}'s {@code stackIndex}-th chip, or -1 if out of range. */
    public static int index(ModuleType type, int stackIndex) {
        if (stackIndex < 0 || stackIndex >= type.maxStack) {
            return -1;
        }
        return FIRST[type.ordinal()] + stackIndex;
    }

    /** The module whose chip occupies {@code slot}. */
    public static ModuleType typeAt(int slot) {
        return TYPE_AT[slot];
    }

    /** Which stacked copy {@code slot} holds. */
    public static int stackAt(int slot) {
        return STACK_AT[slot];
    }

    /** Whether {@code slot} is one of the chip slots (not the tray). */
    public static boolean isChipSlot(int slot) {
        return slot >= 0 && slot < CHIP_SLOTS;
    }

    /**
     * The rack occupancy as a bitmask over {@link ModuleType} ordinals, counting a module once no
     * matter how many of its chips are fitted. {@code filled} reports whether a slot holds a chip.
     */
    public static int rackMask(IntPredicate filled) {
        int mask = 0;
        for (int i = 0; i < CHIP_SLOTS; i++) {
            if (filled.test(i)) {
                mask |= 1 << TYPE_AT[i].ordinal();
            }
        }
        return mask;
    }
}
