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
 * A 9-column vertical strip of configurable length, filled with cell value 5. When scrolling is
 * enabled the rows shift every {@code period} ticks and new wall segments appear on the fresh row.
 */
public final class Strip9Arena implements ArenaModule {
    public static final Strip9Arena INSTANCE = new Strip9Arena();

    public static final int WIDTH = 9;

    /** Upper bound passed to the RNG when choosing the length of a new wall segment. */
    static final int MAX_WALL_LENGTH = 3;

    private static final List<PropertySpec> PROPERTIES = List.of(
            // Direction the rows scroll.
            PropertySpec.enumeration("scroll", "none", "none", "down", "up"),
            // Ticks between scroll steps.
            PropertySpec.integer("period", 10, 4, 40),
            // Strip height in rows.
            PropertySpec.integer("length", 24, 16, 32)
    );

    private Strip9Arena() {
    }

    @Override
    public Identifier id() {
        return Identifier.fromNamespaceAndPath("neroarcade", "arena/strip_9");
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
        return props.getInt("length");
    }

    @Override
    public boolean wraps(PropertyValues props) {
        return false;
    }

    @Override
    public void build(ModuleContext ctx) {
        MatchState state = ctx.state();
        for (int y = 0; y < state.height(); y++) {
            for (int x = 0; x < state.width(); x++) {
                state.setCell(x, y, (byte) 5);
            }
        }
    }

    /**
     * Every {@code period} ticks, shift all rows one step in the scroll direction, refill the
     * fresh row and, unless the row next to it already holds a wall, possibly place a short wall
     * segment (cell value 1) on it. Live pawns left standing on a wall take damage.
     */
    @Override
    public void tick(ModuleContext ctx) {
        String scroll = ctx.props().getEnum("scroll");
        // Period is at least 4, so the modulo never divides by zero; a tick of 0 also counts as a
        // scroll step.
        if ("none".equals(scroll) || ctx.tick() % ctx.props().getInt("period") != 0) return;

        MatchState state = ctx.state();
        int w = state.width();
        int h = state.height();
        boolean down = "down".equals(scroll);

        if (down) {
            // Walk from the bottom up so each row is copied before it is overwritten; walking
            // upward would smear row 0 down the whole strip.
            for (int y = h - 1; y >= 1; y--) copyRow(state, y - 1, y, w);
        } else {
            // Walk top down for the same reason, copying each row from the one below it.
            for (int y = 0; y <= h - 2; y++) copyRow(state, y + 1, y, w);
        }
        int fresh = down ? 0 : h - 1;
        // After the copy this row holds the previous fresh row, so checking it keeps walls off two
        // consecutive fresh rows.
        int previous = down ? 1 : h - 2;

        boolean previousHadWall = false;
        for (int x = 0; x < w; x++) {
            if (state.cell(x, previous) == 1) previousHadWall = true;
        }

        for (int x = 0; x < w; x++) state.setCell(x, fresh, (byte) 5);
        if (!previousHadWall) {
            Rng rng = ctx.rng();
            if (!rng.chance(1, 2)) {
                int k = rng.nextInt(1, MAX_WALL_LENGTH);
                // Capping the start at w - k keeps the whole segment inside the row.
                int start = rng.nextInt(0, w - k);
                for (int i = 0; i < k; i++) state.setCell(start + i, fresh, (byte) 1);
            }
        }

        // Damage every live pawn whose cell is now a wall (pawn fields 2 and 3 are fixed-point x and y).
        for (int seat = 0; seat < state.seatCount(); seat++) {
            int pawn = state.pawnId(seat);
            // Skip dead seats, seats with no pawn (negative id) and pawns no longer in the state.
            if (!state.seatAlive(seat) || pawn < 0 || !state.exists(pawn)) continue;
            // Shifting by 8 turns fixed-point into a cell index, e.g. 2688 >> 8 = 10.
            int cx = state.get(pawn, 2) >> 8;
            int cy = state.get(pawn, 3) >> 8;
            if (state.cell(cx, cy) == 1) state.damageSeat(seat, 1);
        }
    }

    private static void copyRow(MatchState state, int from, int to, int w) {
        for (int x = 0; x < w; x++) state.setCell(x, to, state.cell(x, from));
    }

    /** Seats spawn two columns apart on the second-to-last row, clamped to the strip. */
    @Override
    public int[] spawnCell(ModuleContext ctx, int seat) {
        MatchState state = ctx.state();
        // Seats 0 to 3 get columns 2, 4, 6 and 8; seat 4 and above clamp to column 8.
        int x = Math.max(0, Math.min(WIDTH - 1, 2 + 2 * seat));
        return new int[]{x, state.height() - 2};
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[]{
                props.getInt("length"),
                Component.translatable(PROPERTIES.get(0).constantLangKey(this, props.getEnum("scroll")))
        };
    }

    @Override
    public String genreTag() {
        return "strip";
    }
}
