package za.co.weldedor.neroarcade.client.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The display's 5x7 pixel font, read from the 80x28 atlas
 * {@code textures/screen/font/arcade5x7.png}: 16 columns by 4 rows of 5x7 cells holding
 * ASCII 0x20-0x5F, as {@link za.co.weldedor.neroarcade.client.render.RenderPlan#glyphUv}
 * lays them out. A pixel is lit where the atlas is at least half opaque. Lower case draws
 * as upper case; anything else outside the atlas draws as a space. A blank atlas draws
 * nothing.
 */
public final class ArcadeFont {
	private static final int GLYPH_W = 5;
	private static final int GLYPH_H = 7;
	/** Pixels from one glyph to the next: the glyph and one blank column. */
	private static final int ADVANCE = GLYPH_W + 1;
	private static final int ATLAS_W = 80;
	private static final int ATLAS_H = 28;

	private final boolean[] lit = new boolean[ATLAS_W * ATLAS_H];

	private ArcadeFont() {
	}

	public static ArcadeFont blank() {
		return new ArcadeFont();
	}

	/** Wrap the decoded atlas, {@code argb} row by row. */
	public static ArcadeFont fromArgb(int[] argb) {
		if (argb.length != ATLAS_W * ATLAS_H) {
			// a mis-sized atlas would shift every glyph
			throw new IllegalArgumentException("font atlas has " + argb.length + " pixels, expected "
					+ ATLAS_W * ATLAS_H + " (" + ATLAS_W + "x" + ATLAS_H + ")");
		}
		ArcadeFont out = new ArcadeFont();
		for (int i = 0; i < argb.length; i++) {
			out.lit[i] = (argb[i] >>> 24) >= 0x80;
		}
		return out;
	}

	/** Whether pixel ({@code gx} 0..4, {@code gy} 0..6) of {@code c}'s glyph is lit. */
	public boolean lit(char c, int gx, int gy) {
		if (c >= 'a' && c <= 'z') {
			c = (char) (c - 'a' + 'A');
		}
		if (c <= 0x20 || c > 0x5F || gx < 0 || gy < 0 || gx >= GLYPH_W || gy >= GLYPH_H) {
			return false;
		}
		int i = c - 0x20;
		return lit[((i / 16) * GLYPH_H + gy) * ATLAS_W + (i % 16) * GLYPH_W + gx];
	}

	/** Width of {@code text} in pixels at scale 1, without the gap after the last glyph. */
	public static int width(String text) {
		return text.isEmpty() ? 0 : text.length() * ADVANCE - 1;
	}

	/**
	 * Word-wrap {@code text} into lines of at most {@code maxChars} characters, keeping the
	 * first {@code maxLines}. A word longer than a line is broken.
	 */
	public static List<String> wrap(String text, int maxChars, int maxLines) {
		List<String> lines = new ArrayList<>();
		if (maxChars <= 0) {
			return lines;
		}
		StringBuilder line = new StringBuilder();
		for (String word : text.strip().split("\\s+")) {
			while (!word.isEmpty()) {
				int room = line.length() == 0 ? maxChars : maxChars - line.length() - 1;
				if (word.length() <= room) {
					line.append(line.length() == 0 ? "" : " ").append(word);
					word = "";
				} else if (line.length() > 0) {
					lines.add(line.toString());
					line.setLength(0);
				} else {
					lines.add(word.substring(0, maxChars));
					word = word.substring(maxChars);
				}
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines.size() > maxLines ? new ArrayList<>(lines.subList(0, Math.max(0, maxLines))) : lines;
	}
}
