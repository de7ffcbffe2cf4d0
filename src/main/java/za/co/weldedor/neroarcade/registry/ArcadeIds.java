/*
 * Holds the string names for the mod's blocks, items, sounds and item data components, grouped
 * into unmodifiable lists. Nothing here registers anything; the lists are plain data. The registry
 * classes in this package write the same names as literals instead of using these constants, so
 * renaming one means changing both places.
 */
package za.co.weldedor.neroarcade.registry;

import java.util.List;

/**
 * The complete vocabulary of registered names for this mod.
 */
public final class ArcadeIds {

    /**
     * Private so the class is never instantiated; it only carries static names.
     */
    private ArcadeIds() {}

    // Blocks.
    public static final String ARCADE_CABINET = "arcade_cabinet";
    public static final String GAME_BENCH = "game_bench";
    public static final String CARTRIDGE_DUPLICATOR = "cartridge_duplicator";
    public static final String ARCADE_EXCHANGE = "arcade_exchange";
    public static final String MARQUEE_SCREEN = "marquee_screen";
    public static final String LINK_BUS = "link_bus";
    public static final String LINK_CABLE = "link_cable";

    // Items.
    public static final String MODULE_CHIP = "module_chip";
    public static final String CARTRIDGE = "cartridge";
    public static final String BLANK_CARTRIDGE = "blank_cartridge";
    public static final String BLANK_CHIP = "blank_chip";

    /**
     * Seven block names in declaration order; List.of gives an unmodifiable list that rejects null
     * elements.
     */
    public static final List<String> BLOCKS =
            List.of(
                    ARCADE_CABINET,
                    GAME_BENCH,
                    CARTRIDGE_DUPLICATOR,
                    ARCADE_EXCHANGE,
                    MARQUEE_SCREEN,
                    LINK_BUS,
                    LINK_CABLE);

    /**
     * Starts with the seven block names, because each block also gets an item form under the same
     * name, then adds the four item-only names, for eleven in all.
     */
    public static final List<String> ITEMS =
            List.of(
                    ARCADE_CABINET,
                    GAME_BENCH,
                    CARTRIDGE_DUPLICATOR,
                    ARCADE_EXCHANGE,
                    MARQUEE_SCREEN,
                    LINK_BUS,
                    LINK_CABLE,
                    MODULE_CHIP,
                    CARTRIDGE,
                    BLANK_CARTRIDGE,
                    BLANK_CHIP);

    /**
     * Dot-separated sound names: eleven effects followed by four themes of three parts each, so
     * twenty-three entries; a new theme needs all three of its start, loop and end names added.
     */
    public static final List<String> SOUNDS =
            List.of(
                    "cabinet.insert",
                    "cabinet.start",
                    "cabinet.deny",
                    "cabinet.win",
                    "cabinet.lose",
                    "game.pickup",
                    "game.hit",
                    "game.tick",
                    "bench.save",
                    "duplicator.spin",
                    "exchange.publish",
                    // Music themes, each in start, loop and end parts:
                    "theme.neon_void.start",
                    "theme.neon_void.loop",
                    "theme.neon_void.end",
                    "theme.hangar.start",
                    "theme.hangar.loop",
                    "theme.hangar.end",
                    "theme.cindara_dusk.start",
                    "theme.cindara_dusk.loop",
                    "theme.cindara_dusk.end",
                    "theme.terminal_green.start",
                    "theme.terminal_green.loop",
                    "theme.terminal_green.end");

    // Data components persisted on ItemStacks: the module id and the stored game definition.
    public static final List<String> COMPONENTS = List.of("module_id", "game_def");
}
