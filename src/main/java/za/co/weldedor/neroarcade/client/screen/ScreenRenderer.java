package za.co.weldedor.neroarcade.client.screen;

import java.util.Arrays;
import java.util.List;

import za.co.weldedor.neroarcade.client.board.ClientBoards;
import za.co.weldedor.neroarcade.runtime.Cell;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Composes one cartridge onto the 64x64 display: status cards, attract plate,
 * arena, score boards, score strip, countdown and banners — all in palette
 * indices 0..15 (index 1 is the background the cabinet clears to).
 *
 * Every primitive clamps to the panel, so nothing is drawn outside it.
 */
public final class ScreenRenderer {

	/** Width and height of the square display. */
	public static final int SIZE = 64;

	/** Attract wraps every this-many ticks: title plate, arena demo, then the score board. */
	public static final int ATTRACT_TICKS = 120;
	/** Where the arena demo starts inside an attract wrap. */
	private static final int ATTRACT_DEMO_AT = 40;
	/** Where the score board starts inside an attract wrap. */
	private static final int ATTRACT_SCORES_AT = 100;

	/**
	 * One byte per pixel holding a palette index, row-major: pixel (x, y) lives at y * SIZE + x.
	 */
	private final byte[] pixels = new byte[SIZE * SIZE];
	private SpriteSheets sheets;
	private ArcadeFont font;

	public ScreenRenderer(SpriteSheets sheets, ArcadeFont font) {
		this.sheets = sheets;
		this.font = font;
	}

	/** Swap in a re-skinned theme — the next frame redraws through it. */
	public void use(SpriteSheets sheets, ArcadeFont font) {
		this.sheets = sheets;
		this.font = font;
	}

	public SpriteSheets sheets() {
		return sheets;
	}

	public byte[] pixels() {
		return pixels;
	}

	public int pixel(int x, int y) {
		// Only the low four bits are returned, so a stored index above 15 reads back wrapped into
		// 0..15.
		return pixels[y * SIZE + x] & 0x0F;
	}

	/** FNV-1a over the pixels. */
	public long checksum() {
		// 64-bit FNV-1a offset basis and prime. Any single pixel change alters the sum, and bytes
		// are hashed unsigned via & 0xFF.
		long h = 0xCBF29CE484222325L;
		for (byte b : pixels) {
			h = (h ^ (b & 0xFF)) * 0x100000001B3L;
		}
		return h;
	}

	// ---- primitives (all clamp to the panel) ------------------------------

	public void clear(int index) {
		Arrays.fill(pixels, (byte) index);
	}

	public void put(int x, int y, int index) {
		if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) {
			pixels[y * SIZE + x] = (byte) index;
		}
	}

	public void fill(int x, int y, int w, int h, int index) {
		// Both corners are clipped to the panel, so negative or oversized rectangles shrink to
		// their visible part. A zero or negative width returns here, and a zero or negative height
		// skips the row loop.
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(SIZE, x + w), y1 = Math.min(SIZE, y + h);
		if (x0 >= x1) {
			return;
		}
		for (int py = y0; py < y1; py++) {
			Arrays.fill(pixels, py * SIZE + x0, py * SIZE + Math.max(x0, x1), (byte) index);
		}
	}

	/** Draw {@code line} at (x, y) with one colour. */
	public void text(String line, int x, int y, int index, int scale) {
		// Glyphs are 5x7 cells drawn as scale-by-scale squares. The advance is 6 * scale, leaving
		// one blank column, so "AB" at scale 1 spans x .. x + 10.
		int cx = x;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			for (int gy = 0; gy < 7; gy++) {
				for (int gx = 0; gx < 5; gx++) {
					if (font.lit(c, gx, gy)) {
						fill(cx + gx * scale, y + gy * scale, scale, scale, index);
					}
				}
			}
			cx += 6 * scale;
		}
	}

	/** Centre {@code line} horizontally at row {@code y}. */
	public void centred(String line, int y, int index, int scale) {
		int w = ArcadeFont.width(line) * scale;
		// Integer halving leaves any odd spare pixel on the right. A line wider than the panel
		// starts at a negative x and is clipped on both sides.
		text(line, (SIZE - w) / 2, y, index, scale);
	}

	/** Centre a block of single-scale lines on the panel. */
	public void centredBlock(List<String> lines, int index) {
		int pitch = 9;
		// A pitch of 9 is 7 glyph rows plus a 2-row gap, and the last gap is dropped from the
		// height. Two lines: (64 - 16) / 2 = 24, so the rows sit at 24 and 33.
		int top = (SIZE - (lines.size() * pitch - 2)) / 2;
		for (int i = 0; i < lines.size(); i++) {
			centred(lines.get(i), top + i * pitch, index, 1);
		}
	}

	// ---- sprites -----------------------------------------------------------

	/**
	 * Blit one 8x8 sprite at (x, y), stretched (nearest-neighbour) into a
	 * {@code w} x {@code h} cell. Colour 0 is transparent; colour {@code from}
	 * is recoloured to {@code to}.
	 */
	public void sprite(SpriteSheets.Sheet sheet, int sprite, int x, int y, int w, int h, int from, int to) {
		if (w <= 0 || h <= 0) {
			return;
		}
		for (int py = 0; py < h; py++) {
			// Nearest-neighbour source row: with h = 16 each sheet row repeats twice, and with h =
			// 4 rows 0, 2, 4 and 6 are sampled.
			int sy = py * SpriteSheets.SPRITE / h;
			for (int px = 0; px < w; px++) {
				int index = sheets.index(sheet, sprite, px * SpriteSheets.SPRITE / w, sy);
				// Skipped pixels keep whatever is already underneath. Passing -1 as from disables
				// recolouring, since palette indices are 0..15.
				if (index == 0) {
					continue;
				}
				put(x + px, y + py, index == from ? to : index);
			}
		}
	}

	// ---- status cards ------------------------------------------------------

	/** A full-screen cabinet status card. */
	public void drawStatus(ScreenStatus status, String reason, int ticks) {
		// Clearing first means a status with no case shows a blank background.
		clear(ThemePalettes.BACKGROUND);
		switch (status) {
			case NO_CARTRIDGE -> centredBlock(List.of("NO", "CARTRIDGE"), ThemePalettes.TEXT_DIM);

			case NO_POWER -> {
				// Blinks 20 ticks on, 20 ticks off.
				if ((ticks / 20) % 2 == 0) {
					centredBlock(List.of("NO", "POWER"), 15);
				}
			}

			case UNREADABLE -> {
				centred("UNREADABLE", 14, 9, 1);
				centred("HERE", 23, 9, 1);
				List<String> why = ArcadeFont.wrap(reason == null ? "" : reason, 10, 2);
				for (int i = 0; i < why.size(); i++) {
					centred(why.get(i), 36 + i * 9, ThemePalettes.TEXT_DIM, 1);
				}
			}

			case LINKED_CONFLICT -> centredBlock(List.of("LINKED", "REMOVE", "CARTRIDGE"), 9);

			case BUS_FULL -> centredBlock(List.of("BUS", "FULL"), ThemePalettes.TEXT_DIM);

			case LINKED_WAITING -> {
				centredBlock(List.of("LINKED", "WAITING"), 5);
				// three progress pips light up one at a time
				int lit = (ticks / 10) % 4;
				for (int i = 0; i < 3; i++) {
					fill(29 - 3 + i * 5, 44, 2, 2, i < lit ? 10 : 13);
				}
			}

			default -> { }
		}
	}

	// ---- attract -----------------------------------------------------------

	public void drawAttract(String title, MatchState arena, SpriteMap map, int ticks) {
		drawAttract(title, arena, map, ticks, List.of());
	}

	public void drawAttract(String title, MatchState arena, SpriteMap map, int ticks, List<ClientBoards.Line> scores) {
		// floorMod keeps the phase in 0..119 even for negative ticks.
		int t = Math.floorMod(ticks, ATTRACT_TICKS);
		// Without an arena the title plate also covers ticks 40..99.
		if (t >= ATTRACT_DEMO_AT && t < ATTRACT_SCORES_AT && arena != null) {
			attractDemo(arena, map, t);
		} else {
			clear(ThemePalettes.BACKGROUND);
			if (t >= ATTRACT_SCORES_AT) {
				if (scores == null || scores.isEmpty()) {
					centred("HIGH", 14, ThemePalettes.TEXT, 1);
					centred("SCORES", 23, ThemePalettes.TEXT, 1);
					centred("NONE YET", 38, ThemePalettes.TEXT_DIM, 1);
				} else {
					// Board ticks run only 0..19 here, below BOARD_ROLL_TICKS, so the attract
					// board always shows its first rows and never scrolls.
					drawBoard("HI SCORE", scores, t - ATTRACT_SCORES_AT);
				}

			} else {
				List<String> lines = ArcadeFont.wrap(
						title == null || title.isBlank() ? "NEROARCADE" : title, 10, 3);
				int pitch = 9;
				for (int i = 0; i < lines.size(); i++) {
					centred(lines.get(i), 6 + i * pitch, ThemePalettes.TEXT, 1);
				}
				// the title held still; only the invitation blinks
				if ((ticks / 10) % 2 == 0) {
					centred("INSERT", 40, 10, 1);
					centred("YOURSELF", 49, 10, 1);
				}
			}
		}
	}

	/**
	 * The attract demo: the arena drawn as a match would draw it, with the pawn
	 * walking a square lap two cells in from the edge.
	 */
	private void attractDemo(MatchState arena, SpriteMap map, int t) {
		ArenaLayout layout = ArenaLayout.of(arena.width(), arena.height());
		drawCells(arena, layout);
		// The lap runs from cell 2 to cell 2 + side. On a 16x16 arena side is 11, so the pawn
		// turns at cell 13, two cells in from 15. The floor of 1 keeps the floorMod divisor
		// positive on tiny arenas.
		int side = Math.max(1, Math.min(arena.width(), arena.height()) - 5);
		// One cell every 2 ticks, so the 60-tick demo takes 30 steps.
		int step = (t - ATTRACT_DEMO_AT) / 2;
		int lap = Math.floorMod(step, side * 4);
		int cx = 2, cy = 2;
		if (lap < side) {
			cx += lap;
		} else if (lap < side * 2) {
			cx += side;
			cy += lap - side;
		} else if (lap < side * 3) {
			cx += side - (lap - side * 2);
			cy += side;
		} else {
			cy += side - (lap - side * 3);
		}
		// Pawn sprites come in pairs (pawnSprite * 2 and + 1), alternating every 8 ticks.
		sprite(SpriteSheets.Sheet.PAWNS, map.pawnSprite() * 2 + ((t / 8) & 1), layout.ox() + cx * layout.sx(),
				layout.oy() + cy * layout.sy(), layout.sx(), layout.sy(), -1, -1);
	}

	// ---- match -------------------------------------------------------------

	/** The running match: the arena, every visible entity, then fog if the match has it. */
	public void drawMatch(MatchState state, SpriteMap map, EntityPositions positions, int ticks) {
		ArenaLayout layout = ArenaLayout.of(state.width(), state.height());
		drawCells(state, layout);
		int frame = (ticks / 8) & 1;
		int count = state.entityCount();
		for (int i = 0; i < count; i++) {
			int id = state.entityIdAt(i);
			// bit 8 of field 8 hides the entity
			if ((state.get(id, 8) & 8) != 0) {
				continue;
			}
			int x = layout.px(positions.x(state, id));
			int y = layout.py(positions.y(state, id));
			int w = layout.sx(), h = layout.sy();
			// A negative owner marks an unowned entity: its projectile draws in 9 instead of 14.
			int owner = state.get(id, 6);
			int seatColour = seatColour(owner);
			EntityKind kind = EntityKind.byOrdinal(state.get(id, 1));
			switch (kind) {
				case PAWN -> sprite(SpriteSheets.Sheet.PAWNS, map.pawnSprite() * 2 + frame, x, y, w, h, ThemePalettes.PAWN, seatColour);
				// Segments always use the second frame, so they never animate.
				case SEGMENT -> sprite(SpriteSheets.Sheet.PAWNS, map.pawnSprite() * 2 + 1, x, y, w, h, ThemePalettes.PAWN, seatColour);
				case HAZARD -> sprite(SpriteSheets.Sheet.HAZARDS, map.hazard(state.tag(id)) * 2 + frame, x, y, w, h, -1, -1);
				case PICKUP -> sprite(SpriteSheets.Sheet.PICKUPS, map.pickup(state.tag(id)), x, y, w, h, -1, -1);
				case EXIT -> sprite(SpriteSheets.Sheet.TILES, SpriteSheets.TILE_EXIT, x, y, w, h, -1, -1);
				case PROJECTILE -> fill(x + w / 4, y + h / 4, Math.max(1, w / 2), Math.max(1, h / 2), owner >= 0 ? 14 : 9);
				case MARKER -> put(x + w / 2, y + h / 2, 13);
				default -> { }
			}
		}
		// Fog is drawn last so it also hides entities on unseen cells.
		if (state.fogRadius() > 0) {
			drawFog(state, layout, positions);
		}
	}

	private void drawCells(MatchState state, ArenaLayout layout) {
		clear(ThemePalettes.BACKGROUND);
		int w = state.width(), h = state.height();
		for (int cy = 0; cy < h; cy++) {
			for (int cx = 0; cx < w; cx++) {
				byte cell = state.cellAt(cy * w + cx);
				int x = layout.ox() + cx * layout.sx(), y = layout.oy() + cy * layout.sy();
				int tile, from = -1, to = -1;
				int goalSeat = Cell.goalSeat(cell);
				if (cell == 1) {
					// a wall with another wall directly above it uses the second wall tile
					boolean above = cy > 0 && state.cellAt((cy - 1) * w + cx) == 1;
					tile = above ? SpriteSheets.TILE_WALL_TOP : SpriteSheets.TILE_WALL;

				} else if (cell == 2) {
					// Nothing is drawn for this cell, leaving the background from clear().
					continue;

				} else if (cell == 10) {
					// the block tile, or a plain wall where the sheet has none
					tile = sheets.has(SpriteSheets.Sheet.TILES, SpriteSheets.TILE_BLOCK)
							? SpriteSheets.TILE_BLOCK : SpriteSheets.TILE_WALL;

				} else if (goalSeat >= 0) {
					// a goal cell recolours ink index 5 to its seat's colour
					tile = sheets.has(SpriteSheets.Sheet.TILES, SpriteSheets.TILE_GOAL)
							? SpriteSheets.TILE_GOAL : SpriteSheets.TILE_EXIT;
					from = 5;
					to = seatColour(goalSeat);

				} else if (cell == 3 || cell == 4) {
					tile = SpriteSheets.TILE_EXIT;
					if (cell == 4) {
						from = 5;
						to = 13;
					}

				} else if (cell == 5) {
					tile = SpriteSheets.TILE_FLOOR_ALT;

				} else {
					// checkerboard floor
					tile = ((cx + cy) & 1) == 0 ? SpriteSheets.TILE_FLOOR : SpriteSheets.TILE_FLOOR_ALT;
				}
				// A tile missing from the sheet becomes a flat block in fallbackColour.
				if (sheets.has(SpriteSheets.Sheet.TILES, tile)) {
					sprite(SpriteSheets.Sheet.TILES, tile, x, y, layout.sx(), layout.sy(), from, to);
				} else {
					fill(x, y, layout.sx(), layout.sy(), fallbackColour(tile));
				}
			}
		}
	}

	/** Flat colour for a tile the TILES sheet leaves blank ({@link SpriteSheets#has}). */
	private static int fallbackColour(int tile) {
		return switch (tile) {
			case SpriteSheets.TILE_WALL -> ThemePalettes.WALL;
			case SpriteSheets.TILE_WALL_TOP -> ThemePalettes.WALL_LIGHT;
			case SpriteSheets.TILE_EXIT -> ThemePalettes.EXIT;
			default -> ThemePalettes.FLOOR;
		};
	}

	private void drawFog(MatchState state, ArenaLayout layout, EntityPositions positions) {
		int radius = state.fogRadius();
		int w = state.width(), h = state.height();
		int count = state.entityCount();
		for (int cy = 0; cy < h; cy++) {
			for (int cx = 0; cx < w; cx++) {
				boolean seen = false;
				// A cell is seen if any pawn's cell lies within the radius, inclusive, by squared
				// Euclidean distance. With no pawns the whole arena is blanked. The cost is cells
				// times entities.
				for (int i = 0; i < count && !seen; i++) {
					int id = state.entityIdAt(i);
					if (state.get(id, 1) != EntityKind.PAWN.ordinal()) {
						continue;
					}
					// >> 8 drops eight fractional bits, leaving the whole cell a position falls
					// in.
					int dx = (positions.x(state, id) >> 8) - cx;
					int dy = (positions.y(state, id) >> 8) - cy;
					seen = dx * dx + dy * dy <= radius * radius;
				}
				if (!seen) {
					fill(layout.ox() + cx * layout.sx(), layout.oy() + cy * layout.sy(),
							layout.sx(), layout.sy(), ThemePalettes.BACKGROUND);
				}
			}
		}
	}

	public static final int BOARD_ROWS = 6;
	/** Ticks each longer board dwells before scrolling one row. */
	public static final int BOARD_ROLL_TICKS = 40;

	public void drawBoard(String header, List<ClientBoards.Line> rows, int ticks) {
		clear(ThemePalettes.BACKGROUND);
		centred(header, 2, 10, 1);
		if (rows == null || rows.isEmpty()) {
			centred("NO SCORES", 26, ThemePalettes.TEXT_DIM, 1);
			centred("YET", 35, ThemePalettes.TEXT_DIM, 1);
			return;
		}
		// longer boards scroll rather than shrink the text
		int extra = Math.max(0, rows.size() - BOARD_ROWS);
		// With 8 rows, extra is 2: offsets 0, 1 and 2 each dwell 40 ticks, and the cycle repeats
		// every 120 ticks.
		int offset = extra == 0 ? 0 : Math.floorMod(ticks / BOARD_ROLL_TICKS, extra + 1);
		for (int i = 0; i < BOARD_ROWS && offset + i < rows.size(); i++) {
			ClientBoards.Line row = rows.get(offset + i);
			int y = 12 + i * 9;
			// the top row is highlighted
			text(row.left(), 1, y, offset + i == 0 ? 14 : 12, 1);
			// Right-aligned with a 1-pixel margin.
			text(row.right(), SIZE - 1 - ArcadeFont.width(row.right()), y, ThemePalettes.TEXT_DIM, 1);
		}
	}

	/** The cabinet's top listings. */
	public void drawListings(List<ClientBoards.Line> rows, int ticks) {
		if (rows == null || rows.isEmpty()) {
			clear(ThemePalettes.BACKGROUND);
			centred("TOP GAMES", 2, 10, 1);
			centred("NO", 26, ThemePalettes.TEXT_DIM, 1);
			centred("LISTINGS", 35, ThemePalettes.TEXT_DIM, 1);
			return;
		}
		drawBoard("TOP GAMES", rows, ticks);
	}

	// ---- score strip ---------------------------------------------------------

	/** Score strip: mode, a timer if there is one, and up to four scores. */
	public void drawScoreStrip(String mode, String timer, int[] scores, int highlight) {
		clear(ThemePalettes.BACKGROUND);
		text(mode, 1, 2, 10, 1);
		if (timer != null && !timer.isEmpty()) {
			text(timer, 1, 11, 5, 1);
		}
		for (int s = 0; s < scores.length && s < 4; s++) {
			int score = scores[s];
			// 12345 shows as "12K". Anything of 100000 or more caps at "99K", and negatives show
			// as "0".
			String value = score >= 1000 ? Math.min(99, score / 1000) + "K" : Integer.toString(Math.max(0, score));
			// A highlight outside 0..3, such as -1, highlights no row.
			text((s + 1) + " " + value, 1, 24 + s * 10, s == highlight ? 14 : 12, 1);
		}
	}

	// ---- countdown / banner ---------------------------------------------------

	/** One big digit: the ticks left in whole 20-tick steps, rounded up and kept within 1..9. */
	public void drawCountdown(int ticksLeft) {
		// 41 ticks gives 60 / 20 = 3 and 40 gives 2. Zero or negative ticks still show 1, and
		// anything over 180 shows 9.
		int digit = Math.max(1, Math.min(9, (ticksLeft + 19) / 20));
		String text = Integer.toString(digit);
		// Only this box is wiped, so the arena stays visible around the digit.
		fill(22, 18, 20, 27, ThemePalettes.BACKGROUND);
		centred(text, 21, 14, 3);
	}

	/** A one- or two-line banner over the board; colour carries the verdict. */
	public void drawBanner(String line1, String line2, int index) {
		int lines = (line2 == null || line2.isEmpty()) ? 1 : 2;
		// One line gives a 13-row band at top 25, and two lines give 22 rows at top 21.
		int h = lines * 9 + 4;
		int top = (SIZE - h) / 2;
		fill(0, top, SIZE, h, ThemePalettes.BACKGROUND);
		fill(0, top, SIZE, 1, index);
		fill(0, top + h - 1, SIZE, 1, index);
		centred(line1, top + 3, index, 1);
		if (lines == 2) {
			centred(line2, top + 3 + 9, ThemePalettes.TEXT, 1);
		}
	}

	/** Palette index for a seat's colour; seat 0 and unseated owners use index 6. */
	static int seatColour(int seat) {
		// Seat 0 maps to the PAWN index itself, so recolouring leaves its pawn ink unchanged.
		return switch (seat) {
			case 1 -> 11;
			case 2 -> 9;
			case 3 -> 5;
			default -> ThemePalettes.PAWN;
		};
	}
}
