/*
 * Defines a 24-by-8 arena that wraps east to west. build sets the state's wrap flags, walls the
 * top and bottom rows and can add posts. spawnCell starts each seat at a fixed anchor and moves it
 * to the nearest empty cell.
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

/**
 * A 24×8 corridor that wraps horizontally, so leaving the west edge enters from the east edge.
 * Walls line the top and bottom rows.
 */
public final class Ring24Arena implements ArenaModule {
    public static final Ring24Arena INSTANCE = new Ring24Arena();

    public static final int WIDTH = 24;
    public static final int HEIGHT = 8;

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.enumeration("obstacles", "none", "none", "pillars")
    );

    private Ring24Arena() {
    }

    @Override
    public Identifier id() {
        return Identifier.fromNamespaceAndPath("neroarcade", "arena/ring_24");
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
        return WIDTH;
    }

    @Override
    public int height(PropertyValues props) {
        return HEIGHT;
    }

    @Override
    public boolean wraps(PropertyValues props) {
        return true;
    }

    @Override
    public void build(ModuleContext ctx) {
        MatchState state = ctx.state();
        // Only one axis wraps; the wall rows below bound the axis that does not.
        state.setWrap(true, false);
        int w = state.width();
        int h = state.height();

        // Cell value 1 is a wall.
        for (int x = 0; x < w; x++) {
            state.setCell(x, 0, (byte) 1);
            state.setCell(x, h - 1, (byte) 1);
        }

        // Two-cell posts across the middle rows, every six columns.
        if ("pillars".equals(ctx.props().getEnum("obstacles"))) {
            // Posts land in columns 2, 8, 14 and 20 on rows 3 and 4. That is just left of the
            // anchor columns and between the anchor rows 2 and 5, so posts never cover an anchor.
            for (int x = 2; x < w; x += 6) {
                state.setCell(x, 3, (byte) 1);
                state.setCell(x, 4, (byte) 1);
            }
        }
    }

    /**
     * Anchors each seat along the corridor, alternating between two rows, then searches outward
     * in square rings for the nearest empty cell.
     */
    @Override
    public int[] spawnCell(ModuleContext ctx, int seat) {
        MatchState state = ctx.state();
        int w = state.width();
        int h = state.height();

        // seat & 3 picks column 3, 9, 15 or 21, so seats four apart share an anchor; floorMod
        // keeps the column inside the width even for a negative seat. Even seats anchor on row 5,
        // odd seats on row 2, and the min changes that only if the height falls below 6.
        int ax = Math.floorMod(3 + 6 * (seat & 3), w);
        int ay = Math.min(h - 1, (seat & 1) == 0 ? 5 : 2);

        int max = Math.max(w, h);
        for (int r = 0; r <= max; r++) {
            // Only cells exactly r away by the larger of the two offsets are tested, top row first
            // and left to right. So r = 0 tests the anchor itself, and the first free cell in that
            // order wins. Cells past an edge are skipped rather than wrapped.
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != r) continue;
                    int x = ax + dx;
                    int y = ay + dy;
                    if (x < 0 || y < 0 || x >= w || y >= h) continue;
                    if (state.cell(x, y) != 0) continue;
                    return new int[]{x, y};
                }
            }
        }
        // Reached only when no empty cell lies within max rings, and the anchor is then returned
        // even though it is occupied.
        return new int[]{ax, ay};
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[]{
                Component.translatable(PROPERTIES.get(0).constantLangKey(this, props.getEnum("obstacles")))
        };
    }

    @Override
    public String genreTag() {
        return "ring";
    }
}
