package za.co.weldedor.neroarcade.bench;

/**
 * Pixel geometry for the Design Bench screen.
 */
public final class BenchLayout {
    public static final int WIDTH = 440;
    public static final int HEIGHT = 264;

    /** Top of the first rack row. */
    public static final int ROWS_TOP = 30;

    // Rack geometry.
    public static final int RACK_X = 83;
    public static final int RACK_Y = 31;
    public static final int RACK_ROW = 18;
    public static final int STACK_STEP = 18;

    // Cartridge tray.
    public static final int TRAY_X = 337;
    public static final int TRAY_Y = 67;

    // Player inventory anchor.
    public static final int INVENTORY_X = 262;
    public static final int INVENTORY_Y = 182;

    private BenchLayout() {
    }

    /** The screen x of a chip rack slot, from its dense index. */
    public static int chipX(int index) {
        return RACK_X + BenchSlots.stackAt(index) * STACK_STEP;
    }

    /** The screen y of a chip rack slot, from its dense index. */
    public static int chipY(int index) {
        return RACK_Y + BenchSlots.typeAt(index).ordinal() * RACK_ROW;
    }

    /** Top of the rack row for a module type. */
    public static int rowTop(int typeOrdinal) {
        return ROWS_TOP + typeOrdinal * RACK_ROW;
    }
}
