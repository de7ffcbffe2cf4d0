package za.co.weldedor.neroarcade.client.screen;

/**
 * Backing store for 8x8 sprites: each sheet is one row of 8x8 cells laid out
 * left to right, holding palette indices 0..15. Index 0 is transparent;
 * colours come through {@link ThemePalettes} for this sheet's theme. A blank
 * sheet simply draws nothing.
 */
public final class SpriteSheets {
	/** Every sprite is this square. */
	public static final int SPRITE = 8;

	// TILES sprite layout.
	public static final int TILE_FLOOR = 0;
	public static final int TILE_FLOOR_ALT = 1;
	public static final int TILE_WALL = 2;
	/** Wall with another wall directly above it. */
	public static final int TILE_WALL_TOP = 3;
	public static final int TILE_EXIT = 4;
	public static final int TILE_VOID = 5;
	public static final int TILE_BLOCK = 6;
	/** Goal tile; ink index 5 is recoloured to the seat's colour. */
	public static final int TILE_GOAL = 7;

	/** Sprite families; each sheet is 8 pixels tall and {@code width / 8} sprites across. */
	public enum Sheet {
		PAWNS("pawns", 80), HAZARDS("hazards", 80), PICKUPS("pickups", 32),
		TILES("tiles", 48),
		/** Overflow: sprite ids past the base sheet's count continue here. */
		PAWNS_EXT("pawns_ext", 16), TILES_EXT("tiles_ext", 16);

		public final String file;
		public final int width;

		Sheet(String file, int width) {
			this.file = file;
			this.width = width;
		}

		public int sprites() {
			return width / SPRITE;
		}
	}

	private final ThemePalettes.Theme theme;

	private final byte[][] pixels = new byte[Sheet.values().length][];

	private SpriteSheets(ThemePalettes.Theme theme) {
		this.theme = theme;
		for (Sheet sheet : Sheet.values()) {
			pixels[sheet.ordinal()] = new byte[sheet.width * SPRITE];
		}
	}

	/** Every sheet transparent. */
	public static SpriteSheets blank(ThemePalettes.Theme theme) {
		return new SpriteSheets(theme);
	}

	/**
	 * Wrap decoded ARGB sheets: each pixel maps to the theme's palette index.
	 * {@code argb} is indexed by {@link Sheet#ordinal()}; a null entry or a
	 * short array leaves that sheet transparent, so one family or all six may
	 * be supplied.
	 */
	public static SpriteSheets fromArgb(ThemePalettes.Theme theme, int[][] argb) {
		SpriteSheets out = new SpriteSheets(theme);
		for (Sheet sheet : Sheet.values()) {
			int[] source = (argb != null && sheet.ordinal() < argb.length) ? argb[sheet.ordinal()] : null;
			byte[] target = out.pixels[sheet.ordinal()];
			if (source == null) {
				continue; // left transparent
			}
			if (source.length != target.length) {
				// a mis-sized sheet would shift every sprite
				throw new IllegalArgumentException(theme + " " + sheet.file + " has " + source.length
						+ " pixels, expected " + target.length + " (" + sheet.width + "x8)");
			}
			for (int i = 0; i < target.length; i++) {
				target[i] = (byte) ThemePalettes.indexOf(theme, source[i]);
			}
		}
		return out;
	}

	public ThemePalettes.Theme theme() {
		return theme;
	}

	/** The overflow family that continues {@code sheet} sprite ids past its own. */
	public static Sheet extension(Sheet sheet) {
		return switch (sheet) {
			case PAWNS -> Sheet.PAWNS_EXT;
			case TILES -> Sheet.TILES_EXT;
			default -> null;
		};
	}

	/**
	 * Whether {@code sprite} has any non-transparent pixel. Ids past the base
	 * count resolve through the family's extension sheet.
	 */
	public boolean has(Sheet sheet, int sprite) {
		if (sprite < 0) {
			return false;
		}
		for (int y = 0; y < SPRITE; y++) {
			for (int x = 0; x < SPRITE; x++) {
				if (index(sheet, sprite, x, y) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Pixel {@code (px, py)} of cell {@code sprite}, as a palette index 0..15. */
	public int index(Sheet sheet, int sprite, int px, int py) {
		if (sprite >= sheet.sprites()) {
			Sheet ext = extension(sheet);
			if (ext != null) {
				return index(ext, sprite - sheet.sprites(), px, py);
			}
		}
		if (sprite < 0 || sprite >= sheet.sprites() || px < 0 || py < 0 || px >= SPRITE || py >= SPRITE) {
			return 0;
		}
		return pixels[sheet.ordinal()][py * sheet.width + sprite * SPRITE + px] & 0x0F;
	}
}
