/*
 * Defines a fixed 32-by-32 non-wrapping grid arena that builds the same border and obstacle
 * layouts as the default grid, with the maze bars sized by MAZE_BARS and MAZE_BAR_LENGTH.
 * Placement reads the state's dimensions and the context's random source, and effectArgs exposes
 * the chosen obstacle value as translatable text.
 */
package za.co.weldedor.neroarcade.module.pack.arena;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ArenaModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.Rng;

/**
 * A 32×32 bordered grid with the same walls and obstacle options as {@link Grid16Arena}; the
 * maze option scatters more and longer bars.
 */
public final class Grid32Arena implements ArenaModule {
    public static final Grid32Arena INSTANCE = new Grid32Arena();

    public static final int SIDE = 32;

    /** Number and length of the wall bars placed by the "maze_lite" option. */
    static final int MAZE_BARS = 24;
    static final int MAZE_BAR_LENGTH = 4;

    /**
     * This is the same property list as the 16 grid's; effectArgs reads it at index 0.
     */
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.enumeration("obstacles", "none", "none", "pillars", "maze_lite")
    );

    private Grid32Arena() {
    }

    @Override
    public Identifier id() {
        return Identifier.fromNamespaceAndPath("neroarcade", "arena/grid_32");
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
                // Positions 4 through 28 in steps of four pass the bound of 30, so the lattice is
                // seven by seven, 49 pillars.
                for (int y = 4; y < h - 2; y += 4) {
                    for (int x = 4; x < w - 2; x += 4) {
                        state.setCell(x, y, (byte) 1);
                    }
                }
            }
            case "maze_lite" -> {
                Rng rng = ctx.rng();
                for (int bar = 0; bar < MAZE_BARS; bar++) {
                    // The upper bound subtracts the wall and one bar length, 32 - 1 - 4 = 27, so a
                    // bar starting at 27 covers 27 to 30 and stops just inside the wall at 31.
                    // Raising MAZE_BAR_LENGTH shrinks this range with it.
                    int x = rng.nextInt(3, w - 1 - MAZE_BAR_LENGTH);
                    int y = rng.nextInt(3, h - 1 - MAZE_BAR_LENGTH);
                    // Each bar picks its orientation with even odds. All 24 bars are drawn whether
                    // or not they overlap, so fewer than 24 × 4 = 96 wall cells may be added.
                    boolean horizontal = rng.chance(1, 2);
                    for (int i = 0; i < MAZE_BAR_LENGTH; i++) {
                        state.setCell(horizontal ? x + i : x, horizontal ? y : y + i, (byte) 1);
                    }
                }
            }
            default -> {
            }
        }
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[]{
                Component.translatable(PROPERTIES.get(0).constantLangKey(this, props.getEnum("obstacles")))
        };
    }

    @Override
    public String genreTag() {
        return "grid";
    }
}
