package za.co.weldedor.neroarcade.exchange;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The kiosk poster board: the top listings reduced to short, screen-safe titles and
 * clamped heart counts. The full title never goes onto the board.
 */
public final class KioskBoard {
    /** How many rows a board holds. */
    public static final int ROWS = 8;
    /** How much of a title the screen may show. */
    public static final int TITLE_CHARS = 6;
    /** Hearts shown are clamped to this. */
    public static final int MAX_HEARTS = 999;

    /** One ranked line: a short title and its heart count. */
    public record Line(String title, int hearts) {
        public static final Codec<Line> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("t").forGetter(Line::title),
                Codec.INT.fieldOf("h").forGetter(Line::hearts)).apply(i, Line::new));
    }

    /** The wire/NBT shape of a board. */
    public static final Codec<List<Line>> LIST_CODEC = Line.CODEC.listOf();

    private KioskBoard() {}

    /**
     * The board for a browse list: top {@value #ROWS} rows in browse order, each truncated
     * to {@value #TITLE_CHARS} screen-safe characters.
     */
    public static List<Line> of(List<Listing> browse) {
        List<Line> out = new ArrayList<>();
        for (Listing listing : browse) {
            if (out.size() >= ROWS) break;
            out.add(new Line(screenTitle(listing.title()),
                    Math.max(0, Math.min(MAX_HEARTS, listing.hearts()))));
        }
        return List.copyOf(out);
    }

    /**
     * Reduces a cartridge title to at most {@value #TITLE_CHARS} upper-cased characters in
     * the ASCII range from space to underscore; anything else becomes {@code ?}. The result
     * is stripped of surrounding whitespace.
     */
    public static String screenTitle(String title) {
        String upper = (title == null ? "" : title.strip()).toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < upper.length() && out.length() < TITLE_CHARS; i++) {
            char c = upper.charAt(i);
            out.append((c >= ' ' && c <= '_') ? c : '?');
        }
        return out.toString().strip();
    }
}
