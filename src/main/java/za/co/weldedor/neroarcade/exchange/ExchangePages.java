package za.co.weldedor.neroarcade.exchange;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;

/**
 * Pure builders for the two paged replies ({@link ExchangePagePayload}).
 *
 * <p>The server sends a whole page per reply, never a patch.
 */
public final class ExchangePages {

    /** The colour of an empty slot. */
    public static final int EMPTY_SLOT = 0x3A4458;

    private ExchangePages() {}

    /**
     * The action banner the screen shows.
     *
     * @param key the translation key (empty = no banner)
     * @param args translation args chosen by the server
     * @param kind 0 none, 1 ok, 2 deny, 3 pending
     */
    public record Status(String key, List<String> args, int kind) {

        /** A quiet page send: no banner. */
        public static final Status NONE = new Status("", List.of(), ExchangePagePayload.STATUS_NEUTRAL);

        public static Status ok(final String key, final String... args) {
            return new Status(key, List.of(args), ExchangePagePayload.STATUS_OK);
        }

        public static Status deny(final String key, final String... args) {
            return new Status(key, List.of(args), ExchangePagePayload.STATUS_DENY);
        }

        public static Status pending(final String key) {
            return new Status(key, List.of(), ExchangePagePayload.STATUS_PENDING);
        }
    }

    /** Pages in a list: an empty list still owns one (empty) page. */
    public static int pageCount(final int total, final int perPage) {
        // A perPage of 0 or less counts as 1. With 0 items and 8 per page, (0+7)/8 = 0, raised to
        // 1. With 17 items, (17+7)/8 = 3.
        return Math.max(1, (total + Math.max(1, perPage) - 1) / Math.max(1, perPage));
    }

    /** Clamps a page index to the pages that exist. */
    public static int clamp(final int page, final int total, final int perPage) {
        // With 3 pages, a request for page 5 gives 2 and a request for -1 gives 0.
        return Math.max(0, Math.min(page, pageCount(total, perPage) - 1));
    }

    /**
     * @param browse the listings to page through
     * @param page the requested page; clamped to the real count
     * @param viewer the player asking (drives the own/hearted flags); may be {@code null}
     * @param hearted whether a player has hearted a listing
     * @param enabled the exchange switch, echoed into the flags
     * @param moderator marks every row as the viewer's own
     */
    public static ExchangePagePayload listings(final List<Listing> browse, final int page,
            final int perPage, final UUID viewer,
            final BiPredicate<UUID, Integer> hearted, final boolean enabled, final boolean moderator,
            final Status status, final int draftsUsed, final int draftsMax) {
        // The clamped index is used both for the rows and in the reply, so the client sees the
        // page actually sent.
        int p = clamp(page, browse.size(), perPage);
        List<ExchangePagePayload.Row> rows = new ArrayList<>();
        // Page p covers indices p*perPage up to (p+1)*perPage-1. For example, p = 2 with 8 per
        // page covers 16–23, cut short at the list end.
        for (int i = p * perPage; i < browse.size() && i < (p + 1) * perPage; i++) {
            Listing l = browse.get(i);
            int flags = 0;
            // A null viewer never equals an author, so without moderator rights no row is marked
            // as the viewer's own.
            if (moderator || l.authorUuid().equals(viewer)) {
                flags |= ExchangePagePayload.ROW_MINE;
            }
            if (viewer != null && hearted.test(viewer, l.listingId())) {
                flags |= ExchangePagePayload.ROW_HEARTED;
            }
            // A missing credit is sent as "". Listing rows always carry age 0.
            rows.add(new ExchangePagePayload.Row(l.listingId(), l.title(), l.credit().orElse(""),
                    l.genreTags(), l.plays(), l.hearts(), slotColours(l.gameDef()), slotChips(l.gameDef()),
                    flags, 0));
        }
        return new ExchangePagePayload(ExchangePagePayload.TAB_LISTINGS, p, pageCount(browse.size(), perPage),
                browse.size(), rows, flags(enabled, moderator), status.key(), status.args(),
                status.kind(), draftsUsed, draftsMax);
    }

    /** @param nowEpoch seconds; the age column is whole days since the draft was saved */
    public static ExchangePagePayload drafts(final List<Draft> drafts, final int page, final int perPage,
            final long nowEpoch, final boolean enabled, final boolean moderator, final Status status,
            final int draftsMax) {
        int p = clamp(page, drafts.size(), perPage);
        List<ExchangePagePayload.Row> rows = new ArrayList<>();
        for (int i = p * perPage; i < drafts.size() && i < (p + 1) * perPage; i++) {
            Draft d = drafts.get(i);
            List<String> tags = List.of();
            // Every draft row is marked as the viewer's own.
            int flags = ExchangePagePayload.ROW_MINE;
            try {
                // Tags are only filled when validation succeeds. An unreadable draft keeps an
                // empty tag list.
                tags = GenreTags.of(CartridgeValidator.validate(d.gameDef()));
            } catch (ValidationError unreadable) {
                // still listed, but flagged as unreadable
                flags |= ExchangePagePayload.ROW_UNREADABLE;
            }
            // Whole days, rounded down: 200000 s gives 2. A createdAt later than nowEpoch gives 0.
            int age = (int) Math.max(0L, (nowEpoch - d.createdAt()) / 86_400L);
            // The row id is the draft's position in the given list, not a listing id.
            rows.add(new ExchangePagePayload.Row(i, d.gameDef().title(), "", tags, 0, 0,
                    slotColours(d.gameDef()), slotChips(d.gameDef()), flags, age));
        }
        // The used-drafts count is the size of the given list.
        return new ExchangePagePayload(ExchangePagePayload.TAB_DRAFTS, p, pageCount(drafts.size(), perPage),
                drafts.size(), rows, flags(enabled, moderator), status.key(), status.args(), status.kind(),
                drafts.size(), draftsMax);
    }

    private static int flags(final boolean enabled, final boolean moderator) {
        return (enabled ? ExchangePagePayload.FLAG_ENABLED : 0)
                | (moderator ? ExchangePagePayload.FLAG_MODERATOR : 0);
    }

    /** Ten fixed slots: the module type's colour, or {@link #EMPTY_SLOT}. */
    public static int[] slotColours(final GameDef def) {
        ModuleType[] types = ModuleType.values();
        int[] out = new int[ExchangePagePayload.SLOTS];
        // Slot i follows ModuleType declaration order, so reordering the enum moves colours. Slots
        // past the last type stay 0, not EMPTY_SLOT. Types past SLOTS are not shown.
        for (int i = 0; i < out.length && i < types.length; i++) {
            // The mask keeps only the low 24 RGB bits.
            out[i] = def.slot(types[i]).isEmpty() ? EMPTY_SLOT : types[i].colour & 0xFFFFFF;
        }
        return out;
    }

    /**
     * Module ids per slot, joined with {@code ','} and kept within 160 characters.
     */
    public static List<String> slotChips(final GameDef def) {
        ModuleType[] types = ModuleType.values();
        List<String> out = new ArrayList<>(ExchangePagePayload.SLOTS);
        // Always exactly SLOTS entries. Slots past the last type get "".
        for (int i = 0; i < ExchangePagePayload.SLOTS; i++) {
            StringBuilder joined = new StringBuilder();
            if (i < types.length) {
                for (SlotEntry entry : def.slot(types[i])) {
                    String id = entry.id().toString();
                    // The length counts the comma needed before a non-first id. For example, "a:b"
                    // plus a 5-char id gives 3 + 1 + 5 = 9.
                    int len = joined.length() + (joined.isEmpty() ? 0 : 1) + id.length();
                    if (len > ExchangePagePayload.MAX_SLOT_CHIPS) {
                        // Stops at the first id that does not fit, so later ids in this slot are
                        // left out even if they are short.
                        break;
                    }
                    if (!joined.isEmpty()) {
                        joined.append(',');
                    }
                    joined.append(id);
                }
            }
            out.add(joined.toString());
        }
        return out;
    }
}
