package za.co.weldedor.neroarcade.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Named property constants shared across every Nero Arcade block.
 *
 * <p>Each constant is a <em>single</em> static instance. {@link #BY_BLOCK}
 * records the properties each block declares.
 */
public final class ArcadeBlockProperties {

    /**
     * Holds constants only and is never instantiated.
     */
    private ArcadeBlockProperties() {}

    /** Horizontal orientation. */
    public static final EnumProperty<Direction> FACING =
            EnumProperty.create("facing", Direction.class, Direction.Plane.HORIZONTAL);

    /** Tall-block half: which of the two occupied cells this is. */
    public static final EnumProperty<Half> HALF = EnumProperty.create("half", Half.class);

    // ---- arcade cabinet ----
    public static final EnumProperty<CabinetStatus> STATUS =
            EnumProperty.create("status", CabinetStatus.class);
    /**
     * Values serialize as PadDirection's lowercase names: none, n, s, e, w.
     */
    public static final EnumProperty<PadDirection> PAD =
            EnumProperty.create("pad", PadDirection.class);
    public static final BooleanProperty BTN_A = BooleanProperty.create("btn_a");
    public static final BooleanProperty BTN_B = BooleanProperty.create("btn_b");
    /**
     * Shared by the cabinet and the game bench, so both declare the same property instance.
     */
    public static final BooleanProperty CARTRIDGE = BooleanProperty.create("cartridge");
    public static final BooleanProperty LINKED = BooleanProperty.create("linked");

    // ---- game bench ----

    /** True while the bench is editing. */
    public static final BooleanProperty EDITING = BooleanProperty.create("editing");

    // ---- cartridge duplicator ----

    /** True while a copy is in progress. */
    public static final BooleanProperty COPYING = BooleanProperty.create("copying");
    /** An original cartridge is loaded. */
    public static final BooleanProperty ORIGINAL = BooleanProperty.create("original");
    /** A blank cartridge is loaded. */
    public static final BooleanProperty BLANK = BooleanProperty.create("blank");

    // ---- marquee screen ----

    /** The screen's scale, 1 to 4. */
    public static final IntegerProperty SCALE = IntegerProperty.create("scale", 1, 4);

    // ---- link cable ----

    /** Neighbor-connection flags that shape the cable. */
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    /** Set while a signal is crossing this cable. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    // ---- per-block property map ----

    private static final List<Property<?>> CABINET_PROPERTIES =
            List.of(FACING, HALF, STATUS, PAD, BTN_A, BTN_B, CARTRIDGE, LINKED);

    /**
     * Each list should match what its block adds to its state definition. For example, the game
     * bench has 4 facings × 2 × 2 = 16 states.
     */
    private static final List<Property<?>> GAME_BENCH_PROPERTIES =
            List.of(FACING, CARTRIDGE, EDITING);
    /**
     * 4 facings × 2 × 2 × 2 = 32 states.
     */
    private static final List<Property<?>> DUPLICATOR_PROPERTIES =
            List.of(FACING, COPYING, ORIGINAL, BLANK);
    /**
     * The exchange takes two cells, like the cabinet, so it carries HALF.
     */
    private static final List<Property<?>> EXCHANGE_PROPERTIES =
            List.of(FACING, HALF);
    /**
     * 4 facings × 4 scales = 16 states.
     */
    private static final List<Property<?>> MARQUEE_PROPERTIES =
            List.of(FACING, SCALE);
    private static final List<Property<?>> LINK_BUS_PROPERTIES =
            List.of(FACING);
    /**
     * There is no FACING here; the shape comes from the six connection flags. With ACTIVE that
     * gives 2^7 = 128 states.
     */
    private static final List<Property<?>> LINK_CABLE_PROPERTIES =
            List.of(NORTH, SOUTH, EAST, WEST, UP, DOWN, ACTIVE);

    /**
     * Each Nero Arcade block's declared state properties, keyed by its
     * registry path.
     */
    public static final Map<String, List<Property<?>>> BY_BLOCK = Map.of(
            "arcade_cabinet", CABINET_PROPERTIES,
            "game_bench", GAME_BENCH_PROPERTIES,
            "cartridge_duplicator", DUPLICATOR_PROPERTIES,
            "arcade_exchange", EXCHANGE_PROPERTIES,
            "marquee_screen", MARQUEE_PROPERTIES,
            "link_bus", LINK_BUS_PROPERTIES,
            "link_cable", LINK_CABLE_PROPERTIES);
}
