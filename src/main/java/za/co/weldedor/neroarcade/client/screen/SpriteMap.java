package za.co.weldedor.neroarcade.client.screen;

import java.util.Arrays;
import java.util.List;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.hook.ThemeSpec;

/**
 * Which sprite a resolved game's pawn, hazards and pickups use, and the theme
 * whose sheets they come from.
 */
public record SpriteMap(
		ThemePalettes.Theme theme,
		int pawnSprite,
		int[] hazardSprite,
		int[] pickupSprite
) {
	/** Sprite order of the pawn modules. */
	static final List<String> PAWNS = List.of("cursor", "serpent", "runner", "paddle", "ship", "stacker");

	/**
	 * A name's list position is its sprite index, so reordering a list changes which sprites are
	 * drawn.
	 */
	static final List<String> HAZARDS = List.of("falling_block", "bouncing_ball", "chaser", "laser_sweep", "shrinking_floor");

	static final List<String> PICKUPS = List.of("score_orb", "speed_boost", "shield", "key");

	/** Index of the serpent pawn in {@link #PAWNS}. */
	public static final int SERPENT = 1;

	/** Nothing resolved yet: the plain cursor, neon void. */
	public static final SpriteMap DEFAULT = new SpriteMap(ThemePalettes.Theme.NEON_VOID, 0, new int[3], new int[3]);

	public SpriteMap {
		// Copies keep caller arrays from changing the map. hazard and pickup read slots 0..2, so
		// both arrays need at least three entries.
		hazardSprite = hazardSprite.clone();
		pickupSprite = pickupSprite.clone();
	}

	public static SpriteMap of(ResolvedGame game) {
		if (game == null) {
			return DEFAULT;
		}
		ThemePalettes.Theme theme;
		try {
			ThemeSpec spec = game.theme().spec(game.themeProps());
			// The sprite set decides the theme unless it maps to NEON_VOID, in which case the
			// palette id is tried. Any runtime failure falls back to NEON_VOID.
			ThemePalettes.Theme bySprites = ThemePalettes.themeOf(spec.spriteSetId().getPath());
			theme = bySprites != ThemePalettes.Theme.NEON_VOID
					? bySprites : ThemePalettes.themeOf(spec.paletteId().getPath());
		} catch (RuntimeException e) {
			theme = ThemePalettes.Theme.NEON_VOID;
		}
		int[] hazards = new int[3];
		// Only the first three hazards are kept, and unfilled slots stay sprite 0.
		for (int i = 0; i < game.hazards().size() && i < 3; i++) {
			hazards[i] = indexOf(HAZARDS, game.hazards().get(i));
		}
		int[] pickups = new int[3];
		for (int i = 0; i < game.pickups().size() && i < 3; i++) {
			pickups[i] = indexOf(PICKUPS, game.pickups().get(i));
		}
		return new SpriteMap(theme, indexOf(PAWNS, game.pawn()), hazards, pickups);
	}

	/** The sprite a hazard entity wears, chosen by its tag. */
	public int hazard(int tag) {
		// floorMod keeps negative tags in range: tag 4 uses slot 1 and tag -1 uses slot 2.
		return hazardSprite[Math.floorMod(tag, 3)];
	}

	/** The sprite a pickup entity wears, chosen by its tag. */
	public int pickup(int tag) {
		return pickupSprite[Math.floorMod(tag, 3)];
	}

	static int indexOf(List<String> order, ArcadeModule module) {
		String path = module.id().getPath();
		// Only text up to the first '/' is dropped: "hazard/chaser" gives "chaser". A path without
		// '/' is used whole.
		String name = path.substring(path.indexOf('/') + 1); // strip the kind prefix
		return Math.max(0, order.indexOf(name)); // unknown modules fall back to sprite 0
	}

	/** A defensive copy — callers must not be able to corrupt the map. */
	public int[] hazardSprite() {
		return hazardSprite.clone();
	}

	public int[] pickupSprite() {
		return pickupSprite.clone();
	}

	@Override
	public boolean equals(Object other) {
		// Array contents are compared, so maps built from equal arrays are equal.
		return other instanceof SpriteMap that && theme == that.theme && pawnSprite == that.pawnSprite
				&& Arrays.equals(hazardSprite, that.hazardSprite)
				&& Arrays.equals(pickupSprite, that.pickupSprite);
	}

	@Override
	public int hashCode() {
		// Hashes the same array contents equals compares, keeping the two consistent.
		return theme.hashCode() * 31 + pawnSprite * 7 + Arrays.hashCode(hazardSprite) + Arrays.hashCode(pickupSprite) * 3;
	}
}
