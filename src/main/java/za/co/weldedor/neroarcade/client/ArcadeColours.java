package za.co.weldedor.neroarcade.client;

/**
 * The palette, packed and ready to hand to a draw call.
 */
public final class ArcadeColours {

    /** Console body. */
    public static final int BODY = 0x141A28;
    public static final int BODY_DARK = 0x0B0F1A;
    public static final int BODY_LIGHT = 0x2A3140;
    /** Trim. */
    public static final int TRIM = 0x3A4458;
    public static final int INK = 0x05070D;
    public static final int TEXT_LIGHT = 0xE8ECF4;
    public static final int TEXT_SUBTLE = 0x8A93A6;
    /** Neon pink. */
    public static final int NEON = 0xFF3FA4;
    public static final int CYAN = 0x2FE3FF;
    /** Amber. */
    public static final int AMBER = 0xFFB347;
    /** Denial. */
    public static final int DENY = 0xFF5C5C;
    /** Granted. */
    public static final int OK = 0x58E07A;
    /** Neon, hovered. */
    public static final int NEON_HOT = 0xFF78C4;
    /** Cyan, hovered. */
    public static final int CYAN_HOT = 0xC8FAFF;
    /** Cyan, dimmed. */
    public static final int CYAN_DIM = 0x18A0BE;
    /** {@code 240 << 16 | 240}: full-bright packed light. */
    public static final int FULL_BRIGHT = 0x00F000F0;

    // Opaque ARGB colours for GUI panels, text and buttons.
    public static final int PANEL = 0xFF141C26; // card body
    public static final int EDGE = 0xFF2A3A4D; // outermost rim
    public static final int INNER = 0xFF05080D; // dark recessed inner edge
    public static final int TROUGH = 0xFF0B0F1A; // recessed slider trough
    public static final int TITLE = 0xFFE8ECF4; // panel title ink
    public static final int SUBTLE = 0xFF8A93A6; // secondary text ink
    public static final int DENY_TEXT = 0xFFFF7A7A; // denial text ink
    public static final int OK_TEXT = 0xFF58E07A; // OK / confirmation ink
    public static final int AMBER_TEXT = 0xFFFFB347; // amber text ink
    public static final int CYAN_TEXT = 0xFF2FE3FF; // bright cyan text ink
    public static final int BUTTON_BODY = 0xFF1B2433; // muted vanilla button face
    public static final int BUTTON_HOVER = 0xFF243047; // muted vanilla hover face
    public static final int BUTTON_EDGE = 0xFF3A4458; // muted vanilla rim
    public static final int EDGE_HOT = 0xFF2FE3FF; // cyan rule edge (hover/accent)
    public static final int DISABLED_BODY = 0xFF151A22; // disabled vanilla button face
    public static final int DISABLED_EDGE = 0xFF262C36; // disabled vanilla button rim
    public static final int DISABLED_TEXT = 0xFF5A6273; // disabled vanilla button ink
    public static final int DANGER_EDGE = 0xFFFF5C5C; // error panel rim (red)
    /** Slider trough — the recess behind the field. */
    public static final int SLIDER_TROUGH = 0xFF0B0F1A;
    public static final int SLOT_FRAME = 0xFF0B0F1A; // dark frame inside a slot well
    public static final int SELECTED_ROW = 0x332FE3FF; // a chosen row's fill (alpha 0x33, cyan)
    public static final int HUD_BACK = 0xC005070D; // the HUD's translucent plate (alpha 0xC0)

    private ArcadeColours() {
    }

    /** Full alpha on {@code rgb}. */
    public static int opaque(int rgb) {
        return 0xFF000000 | (rgb & 0x00FFFFFF);
    }

    /** {@code rgb} at {@code alpha} (0–255). */
    public static int argb(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }
}
