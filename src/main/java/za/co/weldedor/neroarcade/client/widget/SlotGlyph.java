package za.co.weldedor.neroarcade.client.widget;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import za.co.weldedor.neroarcade.client.bench.BenchModel;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * The slot glyph: a {@link ModuleType}'s silhouette on a 5x5 grid, read from
 * {@link BenchModel#glyph} and drawn as filled cells.
 */
public final class SlotGlyph {
    public static final int CELLS = 5;

    private SlotGlyph() {
    }

    /** Draw {@code type}'s glyph in {@code argb}, top-left at ({@code x}, {@code y}), each cell {@code pxPerCell} wide. */
    public static void draw(GuiGraphicsExtractor g, int x, int y, ModuleType type, int argb, int pxPerCell) {
        for (int cy = 0; cy < CELLS; cy++) {
            for (int cx = 0; cx < CELLS; cx++) {
                if (!BenchModel.glyph(type, cx, cy)) {
                    continue;
                }
                final int gx = x + cx * pxPerCell;
                final int gy = y + cy * pxPerCell;
                g.fill(gx, gy, gx + pxPerCell, gy + pxPerCell, argb);
            }
        }
    }
}
