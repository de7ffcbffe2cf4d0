package za.co.weldedor.neroarcade.module.pack.hazard;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.HazardModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.Cell;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * <b>Falling blocks</b> — every so often a hazard appears in the first open cell from the top of
 * a random column and drops straight down. It is removed when it reaches a block or the bottom
 * edge.
 * <ul>
 *   <li><b>rate</b>  — a chance out of 32 to spawn a block each tick</li>
 *   <li><b>speed</b> — the fall speed, scaled by the match's gravity</li>
 * </ul>
 */
public final class FallingBlocksHazard implements HazardModule {

    /** Shared instance. */
    public static final FallingBlocksHazard INSTANCE = new FallingBlocksHazard();

    /** Cap on this stack's blocks falling at once. */
    static final int CAP = 48;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "hazard/falling_blocks");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("rate", 4, 1, 10),
            PropertySpec.integer("speed", 2, 1, 5));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.LETHAL);

    private FallingBlocksHazard() {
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
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {props.getInt("rate"), props.getInt("speed")};
    }

    @Override
    public void onMatchStart(ModuleContext ctx) {
        // Blocks only spawn from tick.
    }

    /**
     * The fall speed scaled by gravity.
     *
     * @param speed   the module's speed setting
     * @param gravity the match's current gravity; 32 leaves {@code speed * 64} unscaled
     * @return the block's per-tick fall speed in subpixels, clamped to {@code 16..256}
     */
    static int fallSpeed(int speed, int gravity) {
        return Math.max(16, Math.min(256, speed * 64 * gravity >> 5));
    }

    @Override
    public void tick(ModuleContext ctx) {
        MatchState state = ctx.state();
        int tag = ctx.stackIndex();
        int w = state.width();
        int h = state.height();

        if (ctx.rng().chance(ctx.props().getInt("rate"), 32)
                && HazardAux.countTagged(state, EntityKind.HAZARD, tag) < CAP) {
            // Spawn a block in the first open cell from the top of a random column, unless
            // something already occupies that cell.
            int x = ctx.rng().nextInt(0, w - 1);
            int y = 0;
            while (y < h && Cell.blocks(state.cell(x, y))) {
                y++; // step below any ceiling tiles
            }
            if (y < h && !occupied(state, x, y)) {
                int id = state.spawn(EntityKind.HAZARD, HazardAux.centre(x), HazardAux.centre(y), -1, tag);
                if (id >= 0) {
                    state.set(id, 5, fallSpeed(ctx.props().getInt("speed"), state.gravity()));
                    state.set(id, 7, 1);
                    state.set(id, 8, 4);
                }
            }
        }

        // Descend; a block whose next cell is blocked or past the bottom edge is removed.
        for (int index = 0; index < state.entityCount(); ) {
            int id = state.entityIdAt(index);
            if (state.get(id, 1) != EntityKind.HAZARD.ordinal() || state.tag(id) != tag) {
                index++;
                continue;
            }
            int ny = state.get(id, 3) + state.get(id, 5);
            int cy = ny >> 8;
            if (cy < h && !Cell.blocks(state.cell(state.get(id, 2) >> 8, cy))) {
                state.set(id, 3, ny);
                index++;
            } else {
                state.remove(id); // the next entity takes this index
            }
        }
    }

    /** Whether any non-marker entity occupies cell (x,y). */
    private static boolean occupied(MatchState state, int x, int y) {
        for (int i = 0; i < state.entityCount(); i++) {
            int id = state.entityIdAt(i);
            if (state.get(id, 1) != EntityKind.MARKER.ordinal() && state.occupies(id, x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeflected(ModuleContext ctx, int seat, int hazardEntityId, int pawnEntityId) {
        // A deflected block is destroyed for a point.
        ctx.state().remove(hazardEntityId);
        ctx.state().addScore(seat, 1);
    }
}
