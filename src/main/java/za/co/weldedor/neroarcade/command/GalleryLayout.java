package za.co.weldedor.neroarcade.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure, Minecraft-free geometry for the NeroArcade gallery.
 *
 * <p>All coordinates are offsets from the gallery origin: {@code dx} grows east (+X),
 * {@code dy} up, and {@code dz} is negative for cells north of the origin.
 */
public final class GalleryLayout {

    /** Floor-footprint bounds (origin-relative blocks). */
    public static final int MIN_DX = -7;
    public static final int MAX_DX = 7;
    public static final int MIN_DZ = -31;
    public static final int MAX_DZ = -3;
    /** Ceiling height; walls stop just under it. */
    public static final int CEILING_DY = 6;

    /** Height of the middle floor strip, the lowest level of the footprint. */
    public static final int STRIP_DY = -1;
    public static final int ROW_FRONT_DZ = -4;
    public static final int WEST_DX = -5;
    public static final int EAST_DX = 5;

    /** Chip cabinets per side. */
    public static final int WEST_COUNT = 22;
    public static final int EAST_COUNT = 21;
    public static final int CHIP_CABINETS = WEST_COUNT + EAST_COUNT;

    /** Row of the link cabinets. */
    public static final int LINK_DZ = -30;
    /** Row the link cables run along, just behind the link cabinets. */
    public static final int LINK_CABLE_DZ = LINK_DZ - 1;
    /** Link cabinet dx per slot. */
    public static final int[] LINK_DX = {-1, 0, 1, 2};
    /** Marquee position above the link row. */
    public static final Offset MARQUEE = new Offset(1, 3, LINK_DZ);
    /** Index of the slot hosting the link group. */
    public static final int LINK_HOST = 0;
    /** Cartridge used by the link group. */
    public static final String LINK_CARTRIDGE = "four_way_rally";

    /** Marquee scale factor. */
    public static final int MARQUEE_SCALE = 3;
    /** Light level of the gallery lamps. */
    public static final int LIGHT_LEVEL = 11;

    private GalleryLayout() {
    }

    /** Inside the gallery footprint, from the floor strip up to the ceiling. */
    public static boolean inFootprint(int dx, int dy, int dz) {
        // All bounds are inclusive, so dy runs from the strip (-1) to the ceiling (6).
        return dx >= MIN_DX && dx <= MAX_DX
                && dz >= MIN_DZ && dz <= MAX_DZ
                && dy >= STRIP_DY && dy <= CEILING_DY;
    }

    /** The middle floor strip (x=0, along the cabinet rows). */
    public static boolean stripWindow(int dx, int dz) {
        // Covers dz -4 down to -25 inclusive, 22 cells, which is the length of the 22-cabinet west
        // row.
        return dx == 0 && dz <= ROW_FRONT_DZ && dz >= ROW_FRONT_DZ - 21;
    }

    /** A wall cell: the west, east or back wall between floor and ceiling. */
    public static boolean wall(int dx, int dy, int dz) {
        // Spans dy 1 to 5: two above the strip and strictly below the ceiling. Corners where two
        // wall planes meet count once.
        return dy >= STRIP_DY + 2 && dy < CEILING_DY
                && (dx == MIN_DX || dx == MAX_DX || dz == MIN_DZ);
    }

    /** Horizontal facing of a placed block. */
    public enum Facing { NORTH, SOUTH, WEST, EAST }

    public record Offset(int dx, int dy, int dz) {
    }

    /** One cabinet position: where the lower half lives, which way it faces and its sign. */
    public record ChipCabinet(int index, Offset lower, Facing facing, Offset sign) {
    }

    /**
     * Every chip cabinet: the west row first, then the east row, each running north
     * from the row front, facing the middle aisle.
     */
    public static List<ChipCabinet> chipCabinets() {
        List<ChipCabinet> out = new ArrayList<>();
        // Indices come from the list size, so west cabinets get 0..21 and east ones 22..42. The
        // west row reaches dz=-25 and the east row stops at dz=-24.
        for (int i = 0; i < WEST_COUNT; i++) {
            // West row faces east; its sign is on the aisle side.
            out.add(new ChipCabinet(out.size(), new Offset(WEST_DX, 1, ROW_FRONT_DZ - i),
                    Facing.EAST, new Offset(WEST_DX + 1, 1, ROW_FRONT_DZ - i)));
        }
        for (int i = 0; i < EAST_COUNT; i++) {
            // East row faces west; its sign is on the aisle side.
            out.add(new ChipCabinet(out.size(), new Offset(EAST_DX, 1, ROW_FRONT_DZ - i),
                    Facing.WEST, new Offset(EAST_DX - 1, 1, ROW_FRONT_DZ - i)));
        }
        return out;
    }

    /**
     * Map each chip to the first example whose set contains it. Preserves the order
     * of {@code chips}; chips found in no example are left out.
     */
    public static Map<String, String> cartridgeFor(List<String> chips,
            Map<String, Set<String>> examples) {
        // Insertion order keeps the order of chips. The winning example depends on the iteration
        // order of examples. A repeated chip keeps its first position, and empty inputs give an
        // empty map.
        Map<String, String> out = new LinkedHashMap<>();
        for (String chip : chips) {
            for (Map.Entry<String, Set<String>> example : examples.entrySet()) {
                if (example.getValue().contains(chip)) {
                    out.put(chip, example.getKey());
                    break;
                }
            }
        }
        return out;
    }

    // ----------------------------------------------------------------- workshop ---
    // Bench, duplicator and exchange in one column on the west side, behind the
    // chip cabinet rows.
    public static final Offset BENCH = new Offset(-5, 2, -27);
    public static final Offset DUPLICATOR = new Offset(-5, 2, -28);
    public static final Offset EXCHANGE = new Offset(-5, 2, -29);
    /** Raised floor under the workshop (y=1, x=-6..-4, z=-27..-29). */
    public static boolean dais(int dx, int dy, int dz) {
        // The workshop blocks at dy=2 stand on this raised layer.
        return dy == 1 && dx >= -6 && dx <= -4 && dz >= -29 && dz <= -27;
    }
    /** Facing shared by the workshop blocks. */
    public static final Facing WORKSHOP_FACING = Facing.EAST;

    /** The link cable hub; the cable run stops just west of it. */
    public static final Offset HUB = new Offset(4, 1, -31);

    /** The link group's cabinets, one per {@link #LINK_DX} slot. */
    public static List<Offset> linkCabinets() {
        List<Offset> out = new ArrayList<>();
        // Order follows LINK_DX, so LINK_HOST 0 is the cabinet at dx=-1.
        for (int dx : LINK_DX) {
            out.add(new Offset(dx, 1, LINK_DZ));
        }
        return out;
    }

    /** A cable segment and the sides it connects on. */
    public record Cable(Offset at, boolean north, boolean south, boolean east, boolean west,
                        boolean up, boolean down) {
    }

    /** Cable run behind the link cabinets to the hub, plus a riser up to the marquee. */
    public static List<Cable> linkCables() {
        List<Cable> out = new ArrayList<>();
        int first = LINK_DX[0];
        // Covers dx -1 to 3 and stops before the hub at dx=4. East is always set, so the last
        // segment joins the hub. South is set only up to dx=2, the last link cabinet, and west is
        // set on all but the first segment.
        for (int dx = first; dx < HUB.dx(); dx++) {
            // Segments behind a link cabinet connect south to it; the marquee
            // column also connects up into the riser.
            boolean riser = dx == MARQUEE.dx();
            out.add(new Cable(new Offset(dx, 1, LINK_CABLE_DZ),
                    false, dx <= LINK_DX[LINK_DX.length - 1], true, dx > first, riser, false));
        }
        // Riser column under the marquee; the top segment turns south into it.
        out.add(new Cable(new Offset(MARQUEE.dx(), 2, LINK_CABLE_DZ),
                false, false, false, false, true, true));
        // The top riser segment sits at marquee height, one block behind it (dz -31 against -30),
        // so its south side faces the marquee.
        out.add(new Cable(new Offset(MARQUEE.dx(), 3, LINK_CABLE_DZ),
                false, true, false, false, false, true));
        return out;
    }

    /** Floor cable along the middle strip, one segment per block. */
    public static List<Cable> aisleStrip() {
        List<Cable> out = new ArrayList<>();
        // The strip's ends connect only inward: the front cell (dz=-4) has no south side and the
        // far cell (dz=-25) has no north side, so 22 segments make one unbroken run.
        int last = ROW_FRONT_DZ - 21;
        for (int dz = ROW_FRONT_DZ; dz >= last; dz--) {
            out.add(new Cable(new Offset(0, STRIP_DY, dz),
                    dz > last, dz < ROW_FRONT_DZ, false, false, false, false));
        }
        return out;
    }

    /** Ceiling lamps between the cabinet rows, plus two at the back of the room. */
    public static List<Offset> lights() {
        List<Offset> out = new ArrayList<>();
        // Pairs either side of the aisle, every four blocks.
        for (int dz = ROW_FRONT_DZ; dz >= ROW_FRONT_DZ - 24; dz -= 4) {
            out.add(new Offset(-2, CEILING_DY - 1, dz));
            out.add(new Offset(2, CEILING_DY - 1, dz));
        }
        // One over the workshop, one over the link row.
        out.add(new Offset(WEST_DX, CEILING_DY - 1, -28));
        // ROW_FRONT_DZ - 25 = -29, one block in front of the link row at dz=-30.
        out.add(new Offset(1, CEILING_DY - 1, ROW_FRONT_DZ - 25));
        return out;
    }

    /** A reference camera shot: position and look-at point, relative to the origin. */
    public record Shot(String name, double x, double y, double z,
                       double tx, double ty, double tz) {
    }

    /**
     * BUDGET_SHOT must name one of these shots.
     */
    public static final List<Shot> SHOTS = List.of(
            // The whole room from in front of the origin.
            new Shot("hero", 0, 3, 9, 0, 1.5, -20),
            // From the aisle, looking across at the opposite row.
            new Shot("aisle_west", 1.5, 2.6, -6, -5, 2, -14),
            new Shot("aisle_east", -1.5, 2.6, -6, 5, 2, -14),
            // The link group and marquee.
            new Shot("link_row", 0.5, 3.2, -24, 0.5, 3, -30),
            // The workshop column.
            new Shot("workshop", -1, 3.4, -24, BENCH.dx(), 2.5, DUPLICATOR.dz()));

    /** Name of the shot used as the budget reference. */
    public static final String BUDGET_SHOT = "hero";
}
