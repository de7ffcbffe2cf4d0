package za.co.weldedor.neroarcade.module.pack.modifier;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModifierModule;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.runtime.MatchState;

/** Pac-Man wrap — going off one edge re-enters on the opposite edge. */
public final class WrapAroundModifier implements ModifierModule {
    public static final WrapAroundModifier INSTANCE = new WrapAroundModifier();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "modifier/wrap_around");
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.enumeration("axes", "both", "both", "horizontal", "vertical"));

    private WrapAroundModifier() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    /**
     * Flips the wrap flags and opens up the border cells on any newly wrapped
     * axis so pawns can actually reach the opposite edge.
     */
    @Override
    public void onMatchStart(ModuleContext ctx) {
        MatchState state = ctx.state();
        String axes = ctx.props().getEnum("axes");
        // "both" wraps both axes, "horizontal" wraps only X and "vertical" wraps only Y.
        boolean wrapX = !axes.equals("vertical");
        boolean wrapY = !axes.equals("horizontal");

        // Only axes that did not wrap before get their border opened.
        boolean openX = wrapX && !state.wrapsX();
        // Both open flags are read before setWrap below; read after it, wrapsX() and wrapsY()
        // would already be true and no border would open.
        boolean openY = wrapY && !state.wrapsY();

        // Monotonic: never unwrap an axis that already wraps.
        state.setWrap(state.wrapsX() || wrapX, state.wrapsY() || wrapY);
        int w = state.width();
        int h = state.height();

        // Opens the left and right columns on every row; a 10x8 board checks 16 cells.
        if (openX) {
            for (int y = 0; y < h; y++) {
                open(state, 0, y);
                open(state, w - 1, y);
            }
        }
        // When both axes open, the four corners are visited twice; the second visit changes
        // nothing because they are already 0.
        if (openY) {
            for (int x = 0; x < w; x++) {
                open(state, x, 0);
                open(state, x, h - 1);
            }
        }
    }

    /** Turns only solid cells (value 1) open; other cells stay as they are. */
    private static void open(MatchState state, int x, int y) {
        if (state.cell(x, y) == 1) {
            state.setCell(x, y, (byte) 0);
        }
    }

    @Override public Object[] effectArgs(PropertyValues props) {
        return new Object[] {
                Component.translatable(PROPERTIES.get(0).constantLangKey(this, props.getEnum("axes")))
        };
    }
}
