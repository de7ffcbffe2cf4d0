package za.co.weldedor.neroarcade.client.screen;

/**
 * Where an arena of up to 32x32 cells sits on the 64x64 display: square cells as large as
 * fit, the arena centred on the panel.
 *
 * @param ox pixel column of the arena's left edge
 * @param oy pixel row of the arena's top edge
 * @param sx cell width in pixels
 * @param sy cell height in pixels
 */
public record ArenaLayout(int ox, int oy, int sx, int sy) {

	public static ArenaLayout of(int widthCells, int heightCells) {
		int w = Math.max(1, widthCells), h = Math.max(1, heightCells);
		int cell = Math.max(1, ScreenRenderer.SIZE / Math.max(w, h));
		return new ArenaLayout((ScreenRenderer.SIZE - w * cell) / 2, (ScreenRenderer.SIZE - h * cell) / 2, cell, cell);
	}

	/** Pixel column of a fixed-point x (cell {@code << 8}). */
	public int px(int xFixed) {
		return ox + (xFixed * sx >> 8);
	}

	/** Pixel row of a fixed-point y (cell {@code << 8}). */
	public int py(int yFixed) {
		return oy + (yFixed * sy >> 8);
	}
}
