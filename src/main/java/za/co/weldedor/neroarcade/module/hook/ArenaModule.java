package za.co.weldedor.neroarcade.module.hook;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Builds the play area: its size, whether its edges wrap, and its cells.
 */
public interface ArenaModule extends ArcadeModule {

    @Override
    default ModuleType type() {
        return ModuleType.ARENA;
    }

    int width(PropertyValues props);

    int height(PropertyValues props);

    /** True if the outer edges wrap. */
    boolean wraps(PropertyValues props);

    /** Builds the cell grid. */
    void build(ModuleContext ctx);

    /** Per-tick arena hook - default no-op. */
    default void tick(ModuleContext ctx) {
    }

    /**
     * The free cell nearest to a seat's anchor, searched in growing square rings.
     *
     * <p>Anchors sit one cell in from a corner: seat 0 at (1, 1), seat 1 at
     * (w-2, h-2), seat 2 at (w-2, 1), seat 3 at (1, h-2). A cell is free when it reads
     * 0. If no free cell is found, the anchor clamped to the board is returned.</p>
     */
    default int[] spawnCell(ModuleContext ctx, int seat) {
        MatchState state = ctx.state();
        int w = state.width();
        int h = state.height();
        int ax = switch (seat & 3) {
            case 0, 3 -> 1;
            default -> w - 2;
        };
        int ay = switch (seat & 3) {
            case 0, 2 -> 1;
            default -> h - 2;
        };
        int max = Math.max(w, h);
        for (int r = 0; r <= max; r++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r) {
                        continue;
                    }
                    int x = ax + dx;
                    int y = ay + dy;
                    if (x >= 0 && y >= 0 && x < w && y < h && state.cell(x, y) == 0) {
                        return new int[] {x, y};
                    }
                }
            }
        }
        return new int[] {Math.max(0, Math.min(w - 1, ax)), Math.max(0, Math.min(h - 1, ay))};
    }
}
