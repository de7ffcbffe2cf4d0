package za.co.weldedor.neroarcade.client.board;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.network.BoardPagePayload;

/**
 * The client's mirror of every cartridge board it has been shown: each
 * {@link BoardPagePayload} is replaced by its cartridge's next page, and a page that
 * arrives moves its cartridge to the most recent place.
 *
 * <p>Rows arrive already ranked, so this keeps them in the order received. Bounded to
 * {@link #CAP} cartridges; the least recently received is evicted first.
 */
public final class ClientBoards {
    /** The retention bound. */
    public static final int CAP = 16;
    /** A rendered row keeps its name to this many characters. */
    public static final int NAME_CHARS = 4;

    /** One painted line: rank and name on the left, score on the right. */
    public record Line(String left, String right) {
    }

    private static final Map<String, BoardPagePayload> BOARDS = new LinkedHashMap<>();

    private ClientBoards() {
    }

    /** Accept one page. Re-reading a cartridge buys it the last place in the eviction queue. */
    public static void accept(BoardPagePayload page) {
        if (page == null || page.cartridgeId().isEmpty()) {
            return; // no usable key to store it under
        }
        BOARDS.remove(page.cartridgeId());
        BOARDS.put(page.cartridgeId(), page);
        while (BOARDS.size() > CAP) {
            BOARDS.remove(BOARDS.keySet().iterator().next());
        }
    }

    /** The board last shown for this cartridge, or null until one has been received. */
    @Nullable
    public static BoardPagePayload get(String cartridgeId) {
        return cartridgeId == null ? null : BOARDS.get(cartridgeId);
    }

    /**
     * The rows a label paints, top first. Empty on a null page and on an empty board.
     */
    public static List<Line> lines(@Nullable BoardPagePayload page) {
        List<Line> out = new ArrayList<>();
        if (page == null) {
            return out;
        }
        for (BoardPagePayload.Row row : page.rows()) {
            String name = row.name().isEmpty() ? "ANON" : row.name().toUpperCase(Locale.ROOT);
            if (name.length() > NAME_CHARS) {
                name = name.substring(0, NAME_CHARS);
            }
            int score = Math.min(row.score(), 99_999);
            out.add(new Line(row.rank() + " " + name, Integer.toString(score)));
        }
        return out;
    }

    /** Drop every page (leaving a world). */
    public static void clear() {
        BOARDS.clear();
    }
}
