/*
 * Defines the default arena, a fixed 16-by-16 non-wrapping grid. build walls in the outermost ring
 * of cells, then adds obstacles chosen by the single "obstacles" property. The maze option draws
 * its bars from the context's random source, so that layout depends on that source.
 */
package za.co.weldedor.neroarcade.module.pack.arena;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ArenaModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.Rng;

/**
 * The classic 16×16 bordered grid. Its id is the default arena id from {@link ModuleDefaults}.
 */
public final class Grid16Arena implements ArenaModule {
    public static final Grid16Arena INSTANCE = new Grid16Arena();

    public static final int SIDE = 16;

    /**
     * A single enum property whose default is "none"; effectArgs reads it by index 0, so it must
     * stay first in this list.
     */
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.enumeration("obstacles", "none", "none", "pillars", "maze_lite")
    );

    private Grid16Arena() {
    }

    @Override
    public Identifier id() {
        return ModuleDefaults.ARENA;
    }

    @Override
    public List<PropertySpec> properties() {
        return PROPERTIES;
    }

    @Override
    public Set<ModuleFlag> flags() {
        return Set.of();
    }

    @Override
    public int width(PropertyValues props) {
        return SIDE;
    }

    @Override
    public int height(PropertyValues props) {
        return SIDE;
    }

    @Override
    public boolean wraps(PropertyValues props) {
        return false;
    }

    @Override
    public void build(ModuleContext ctx) {
        MatchState state = ctx.state();
        // The walls follow the state's dimensions, not SIDE.
        int w = state.width();
        int h = state.height();

        // Cell value 1 is a wall.
        for (int x = 0; x < w; x++) {
            state.setCell(x, 0, (byte) 1);
            state.setCell(x, h - 1, (byte) 1);
        }
        for (int y = 0; y < h; y++) {
            state.setCell(0, y, (byte) 1);
            state.setCell(w - 1, y, (byte) 1);
        }

        switch (ctx.props().getEnum("obstacles")) {
            case "pillars" -> {
                // On a 16 grid the positions 4, 8 and 12 pass the bound of 14, giving a
                // three-by-three lattice of nine pillars, each with at least two empty cells
                // before the border.
                for (int y = 4; y < h - 2; y += 4) {
                    for (int x = 4; x < w - 2; x += 4) {
                        state.setCell(x, y, (byte) 1);
                    }
                }
            }
            case "maze_lite" -> {
                Rng rng = ctx.rng();
                for (int bar = 0; bar < 6; bar++) {
                    // With bounds 3 and 12, even a bar starting at 12 ends at column 14, one cell
                    // inside the wall at 15; bars can overlap, which simply rewrites wall cells.
                    int x = rng.nextInt(3, w - 4);
                    int y = rng.nextInt(3, h - 4);
                    boolean horizontal = rng.chance(1, 2);
                    for (int i = 0; i < 3; i++) {
                        state.setCell(horizontal ? x + i : x, horizontal ? y : y + i, (byte) 1);
                    }
                }
            }
            // "none", and any value not listed above, leaves only the border walls.
            default -> {
            }
        }
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        // The single argument is the translated name of the chosen obstacle constant.
        return new Object[]{
                Component.translatable(PROPERTIES.get(0).constantLangKey(this, props.getEnum("obstacles")))
        };
    }

    @Override
    public String genreTag() {
        return "grid";
    }
}
