package za.co.weldedor.neroarcade.client.bench;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.BenchWarning;
import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * The bench authoring screen's decision and copy layer, pure so it is tested headlessly:
 * WHICH button may be pressed and why not, which help line explains it, the
 * module glyph art and its key→effect legend, the name a draft's defaults surface
 * under, and how a validator warning pairs with the row that caused it. The widgets
 * merely render and route; none of these decisions read Minecraft state.
 *
 * <p>Test-play stays closed while the DRAFT fails validation, saying why up front
 * instead of after a click. Save additionally waits for a blank cartridge, a title and
 * a valid draft, and Save, Load and Clear lock while a test runs.
 */
public final class BenchModel {

    /** The bench's five buttons, in tab order. */
    public enum Button { TEST_PLAY, STOP_TEST, SAVE, LOAD, CLEAR }

    /** What the disabled reason needs from the screen, pure and injectable for tests. */
    public record Context(boolean testing, boolean canSave, boolean trayHasGame, boolean titleBlank,
        boolean draftRefused) {
    }

    /** Every reason line a disabled button can show. */
    public static final List<String> WHY_KEYS = List.of(
        "neroarcade.bench.why.testing",
        "neroarcade.bench.why.need_blank",
        "neroarcade.bench.why.need_title",
        "neroarcade.bench.why.invalid",
        "neroarcade.bench.why.need_cartridge",
        "neroarcade.bench.why.cannot_run");

    // --- Glyph art ------------------------------------------------------------------
    // One 5×5 bitmap per module type, indexed by the type's ordinal.
    private static final String[][] GLYPHS = {
        {"#####", "#...#", "#...#", "#...#", "#####"},
        {"..#..", ".###.", "..#..", ".#.#.", "#...#"},
        {"#####", "#..##", "#.#.#", "##..#", "#####"},
        {"..#..", "..#..", ".#.#.", ".#.#.", "#####"},
        {"..#..", ".###.", "#####", ".###.", "..#.."},
        {"..#..", "..#..", "#####", "..#..", "..#.."},
        {"#....", "##...", "###..", "##...", "#...."},
        {".....", "#.#..", "#.#.#", "..#.#", "....."},
        {".#.#.", "###.#", ".#.#.", "#.###", ".#.#."},
        {"..#..", ".###.", "#####", "#####", ".###."}
    };

    public static final String TESTING_KEYS = "neroarcade.bench.testing_keys";
    public static final int DRAG_COMMIT_HZ = 10;

    /** One glyph bit: true where the type's bitmap has a '#' at column x, row y. */
    public static boolean glyph(ModuleType type, int x, int y) {
        return GLYPHS[type.ordinal()][y].charAt(x) == '#';
    }

    /** A tile's kind label: the module's own label, not a retyped English string. */
    public static String slotKey(ModuleType type) {
        return type.langKey();
    }

    /** An installed module's effect line — the server copy, reused at the point of need. */
    public static String effectKey(ArcadeModule module) {
        return module.effectLangKey();
    }

    /** What an empty tile holds to fall back on, under its kind. */
    public static String emptyKey(ModuleType type) {
        return switch (type) {
            case HAZARD -> "neroarcade.bench.empty.hazard";
            case PICKUP -> "neroarcade.bench.empty.pickup";
            case MODIFIER -> "neroarcade.bench.empty.modifier";
            default -> "neroarcade.bench.empty_default";
        };
    }

    /**
     * The name key of the module-type's default implementation, shown under a slot the
     * draft leaves unset. {@code empty} for module-types without a default — the screen
     * then reads the kind instead.
     */
    public static Optional<String> defaultName(ModuleType type) {
        return ModuleDefaults.defaultFor(type)
            .map(id -> "module.neroarcade."
                + id.getPath().replace('/', '.'));
    }

    /**
     * The module-type a warning is about, or null when it names no module.
     *
     * <p>Exhaustive on purpose: a new {@link BenchWarning} fails this compile instead of
     * silently naming nothing.
     */
    @org.jetbrains.annotations.Nullable
    public static ModuleType rowOf(BenchWarning warning) {
        return switch (warning) {
            case SCORE_RULE_WITHOUT_SCORE_SOURCE, CLEAR_BOARD_WITHOUT_PICKUPS -> ModuleType.RULE;
            case KEY_WITHOUT_EXIT, EXIT_ON_ONE_AXIS -> ModuleType.PICKUP;
            case AIM_WITHOUT_FIRING_PAWN, ONE_BUTTON_FREE_PAWN, TWO_WAY_ON_FREE_PAWN -> ModuleType.CONTROL;
            case VERSUS_NEEDS_SEATS -> ModuleType.MULTIPLAYER;
            case NO_THREAT, CROWDED -> ModuleType.HAZARD;
            case UNKNOWN_PROPERTY -> null;
        };
    }

    // --- The decision ----------------------------------------------------------------

    /** The reason a press would not do anything, or null when it may fire. */
    @org.jetbrains.annotations.Nullable
    public static String whyDisabled(Button button, Context c) {
        return switch (button) {
            // Only a draft the validator refuses gates it.
            case TEST_PLAY -> c.draftRefused() ? "neroarcade.bench.why.cannot_run" : null;
            case STOP_TEST -> null;
            case SAVE -> {
                if (c.testing()) yield "neroarcade.bench.why.testing";
                if (!c.canSave()) yield "neroarcade.bench.why.need_blank";
                if (c.titleBlank()) yield "neroarcade.bench.why.need_title";
                if (c.draftRefused()) yield "neroarcade.bench.why.invalid";
                yield null;
            }
            case LOAD -> {
                if (c.testing()) yield "neroarcade.bench.why.testing";
                yield c.trayHasGame() ? null : "neroarcade.bench.why.need_cartridge";
            }
            case CLEAR -> c.testing() ? "neroarcade.bench.why.testing" : null;
        };
    }

    /** The help line a button's hover shows. */
    public static String helpKey(Button button) {
        return "neroarcade.bench.help." + button.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Whether a status key announces a success: the phrases that announce the act
     * advanced, not the ones that relay a problem.
     */
    public static boolean isSuccess(String statusKey) {
        return statusKey.equals("neroarcade.bench.status.saved")
            || statusKey.equals("neroarcade.bench.status.loaded")
            || statusKey.equals("neroarcade.bench.status.test_started");
    }

    // --- Wheel -----------------------------------------------------------------------

    /**
     * The steps ONE wheel notch turns, a sixtieth of the span. Floored at 1 so a short
     * span still turns step by step.
     */
    public static int wheelStep(int span) {
        return Math.max(1, span / 60);
    }

    private BenchModel() {
    }
}
