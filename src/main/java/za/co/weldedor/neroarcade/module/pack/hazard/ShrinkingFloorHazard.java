package za.co.weldedor.neroarcade.module.pack.hazard;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Every {@code interval} ticks the outermost ring that still holds floor is blocked off, so the
 * arena closes in towards its centre. Once the remaining square would be smaller than
 * {@code min_size} the hazard stops.
 *
 * <p>A cell's ring is its distance to the nearest edge of the arena ({@link #ring}).
 */
public final class ShrinkingFloorHazard implements HazardModule {

    public static final ShrinkingFloorHazard INSTANCE = new ShrinkingFloorHazard();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "hazard/shrinking_floor");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("interval", 100, 20, 400),
            PropertySpec.integer("min_size", 4, 2, 16));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.LETHAL);

    private ShrinkingFloorHazard() {
    }

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return FLAGS;
    }

    @Override
    public Object[] effectArgs(final PropertyValues props) {
        // The order here is interval first, then min_size.
        return new Object[]{props.getInt("interval"), props.getInt("min_size")};
    }

    @Override
    public void onMatchStart(final ModuleContext ctx) {
    }

    @Override
    public void tick(final ModuleContext ctx) {
        final int t = ctx.tick();
        final int interval = ctx.props().getInt("interval");
        // Tick 0 is skipped, so nothing is blocked at match start.
        if (t <= 0 || t % interval != 0) {
            return;
        }
        final MatchState state = ctx.state();
        final int w = state.width();
        final int h = state.height();
        // One ring per step from each side, so a 10×8 arena has rings 0 to 3, and an odd side such
        // as 9 adds a single-cell-wide centre ring (0 to 4).
        final int rings = (Math.min(w, h) + 1) / 2;
        // block the outermost ring that still holds floor, if the square left inside it is
        // still at least min_size
        for (int r = 0; r < rings; r++) {
            if (hasFloor(state, r)) {
                final int minSize = ctx.props().getInt("min_size");
                // The square left inside ring r is w - 2(r + 1). For a 10×10 arena with min_size
                // 4, ring 2 leaves 4 and is stamped, but ring 3 would leave 2 and is not.
                if (w - 2 * (r + 1) >= minSize && h - 2 * (r + 1) >= minSize) {
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            // only floor cells: cells already blocked are left untouched
                            if (ring(x, y, w, h) == r && floor(state.cell(x, y))) {
                                state.setCell(x, y, (byte) 2);
                            }
                        }
                    }
                }
                // Returning after the first ring with floor caps each step at one ring. Once that
                // ring fails the size test, later steps change nothing.
                return;
            }
        }
    }

    /** The cell's ring: its distance to the nearest edge of the arena. */
    static int ring(final int x, final int y, final int w, final int h) {
        // For example, (3, 1) in a 10×8 arena is min(3, 1, 6, 6) = 1.
        return Math.min(Math.min(x, y), Math.min(w - 1 - x, h - 1 - y));
    }

    /**
     * Floor the stamp can still block. The same test drives both the ring search and the stamp
     * itself.
     */
    private static boolean floor(final byte cell) {
        return cell == 0 || cell == 5;
    }

    /** Does ring {@code r} still hold floor? */
    private static boolean hasFloor(final MatchState state, final int r) {
        final int w = state.width();
        final int h = state.height();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (ring(x, y, w, h) == r && floor(state.cell(x, y))) {
                    return true;
                }
            }
        }
        return false;
    }
}
