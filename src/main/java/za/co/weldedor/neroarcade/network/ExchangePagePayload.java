/*
 * Carries one page of the exchange screen as a network payload and bounds its size twice: the
 * record's compact constructor and the nested Row's clamp counts and text, and read clamps every
 * received count again. STREAM_CODEC joins the private write and read methods. Both walk the same
 * field order: the page header, each row, then flags, the status line and draft usage. A change to
 * one needs the same change to the other. Rows always hold exactly SLOTS colours and chip strings,
 * so both methods loop SLOTS times without a length prefix.
 */
package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * One page of the exchange screen: the listing or draft rows for the shown tab, the feature
 * flags, one status line and the player's draft usage.
 *
 * <p>Row and text sizes are capped both when the record is built and when it is read back, so
 * a page always fits the fixed bounds below.
 */
public record ExchangePagePayload(
        int tab, int page, int pageCount, int total, List<Row> rows,
        int flags, String statusKey, List<String> statusArgs, int statusKind,
        int draftsUsed, int draftsMax
) implements CustomPacketPayload {

    /** Which column this page shows. */
    public static final int TAB_LISTINGS = 0;
    public static final int TAB_DRAFTS   = 1;

    /** {@code flags} bits. */
    public static final int FLAG_ENABLED   = 1;
    public static final int FLAG_MODERATOR = 1 << 1;

    /** Per-row {@code flags} bits. */
    public static final int ROW_MINE      = 1;
    public static final int ROW_HEARTED   = 1 << 1;
    public static final int ROW_UNREADABLE = 1 << 2;

    /** The kind of the status line. */
    public static final int STATUS_NEUTRAL = 0;
    public static final int STATUS_OK      = 1;
    public static final int STATUS_DENY    = 2;
    public static final int STATUS_PENDING = 3;

    /**
     * Keeps the row count within the single byte that write uses to send it, and read clamps a
     * received count to the same limit.
     */
    public static final int MAX_ROWS = 16;
    public static final int MAX_TITLE = 32;
    public static final int MAX_CREDIT = 16;
    public static final int MAX_TAGS = 6;
    public static final int SLOTS = 10;
    public static final int MAX_SLOT_CHIPS = 160;   // per slot column
    private static final int MAX_ARGS = 4;

    /** One listing row. {@code slotChips} and {@code slotColours} are index-parallel. */
    public record Row(
            int id, String title, String credit, List<String> tags,
            int plays, int hearts,
            int[] slotColours, List<String> slotChips,
            int flags, int ageDays
    ) {
        /**
         * A title is cut to 32 code points and a credit to 16, and only the first 6 tags are kept,
         * so the payload always stays within its fixed bounds.
         */
        public Row {
            title = cut(title, MAX_TITLE);
            credit = cut(credit, MAX_CREDIT);
            tags = List.copyOf(tags.size() > MAX_TAGS ? tags.subList(0, MAX_TAGS) : tags);
            // Copying into a fresh SLOTS-long array means the row never shares the caller's array;
            // a 12-entry input keeps its first 10 colours, and a 3-entry input gets 0 in slots 3
            // to 9.
            int[] colours = new int[SLOTS];
            if (slotColours != null) System.arraycopy(slotColours, 0, colours, 0, Math.min(SLOTS, slotColours.length));
            slotColours = colours;
            List<String> chips = new ArrayList<>(SLOTS);
            for (int i = 0; i < SLOTS; i++) {
                // A missing or short chip list is padded with "" so every row carries exactly
                // SLOTS chip strings.
                String c = slotChips != null && i < slotChips.size() ? slotChips.get(i) : "";
                chips.add(cut(c, MAX_SLOT_CHIPS));
            }
            slotChips = List.copyOf(chips);
        }

        /**
         * Column {@code index}'s chip string split on commas. An empty or out-of-range column
         * yields no chips.
         */
        public List<String> chipsIn(int index) {
            // String.split drops trailing empty strings, so "a,,b," yields [a, "", b].
            String cell = index >= 0 && index < SLOTS ? slotChips.get(index) : "";
            return cell.isEmpty() ? List.of() : List.of(cell.split(","));
        }

        /** A defensive copy of the slot colours. */
        public int[] slotColours() {
            // Together with the constructor's copy, this keeps the stored array from ever being
            // handed out.
            return slotColours.clone();
        }

        /**
         * True when any bit of flag is set, so has(ROW_MINE | ROW_HEARTED) is true for a row that
         * has either bit.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * Identifies this payload as neroarcade:exchange_page and is returned by type().
     */
    public static final Type<ExchangePagePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neroarcade", "exchange_page"));

    public static final StreamCodec<ByteBuf, ExchangePagePayload> STREAM_CODEC =
            StreamCodec.of(ExchangePagePayload::write, ExchangePagePayload::read);

    /**
     * Caps rows at 16 and status arguments at 4, and replaces a null status key with "", so write
     * can send both counts as single bytes and always has a key to encode; List.copyOf leaves both
     * lists unmodifiable.
     */
    public ExchangePagePayload {
        rows = List.copyOf(rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows);
        statusKey = statusKey == null ? "" : statusKey;
        statusArgs = List.copyOf(statusArgs.size() > MAX_ARGS ? statusArgs.subList(0, MAX_ARGS) : statusArgs);
    }

    /** Is the exchange feature on at all? */
    public boolean enabled() {
        return (flags & FLAG_ENABLED) != 0;
    }

    /** May the moderation controls be shown? */
    public boolean moderator() {
        return (flags & FLAG_MODERATOR) != 0;
    }

    /** Truncate on code points so a surrogate pair is never split. */
    private static String cut(String s, int max) {
        if (s == null) return "";
        // For "ab" followed by one emoji (three code points, four chars) and max 2,
        // offsetByCodePoints returns 2, so the result is "ab"; with max 3 the whole string is
        // kept, surrogate pair included.
        return s.codePointCount(0, s.length()) > max ? s.substring(0, s.offsetByCodePoints(0, max)) : s;
    }

    /** User text. */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(128);
    private static final StreamCodec<ByteBuf, String> WORD = ByteBufCodecs.stringUtf8(64);
    /** One slot column's chip string. */
    private static final StreamCodec<ByteBuf, String> CHIPS = ByteBufCodecs.stringUtf8(MAX_SLOT_CHIPS);

    /**
     * Sends each count as one byte and each numeric field as a VarInt; read relies on exactly this
     * order.
     */
    private static void write(ByteBuf buf, ExchangePagePayload p) {
        // writeByte keeps only the low 8 bits and read takes them back unsigned, so tab, the row
        // and page flags and statusKind round-trip only within 0 to 255; a -1 arrives as 255.
        buf.writeByte(p.tab);
        ByteBufCodecs.VAR_INT.encode(buf, p.page);
        ByteBufCodecs.VAR_INT.encode(buf, p.pageCount);
        ByteBufCodecs.VAR_INT.encode(buf, p.total);
        buf.writeByte(p.rows.size());
        for (Row r : p.rows) {
            ByteBufCodecs.VAR_INT.encode(buf, r.id);
            TEXT.encode(buf, r.title);
            TEXT.encode(buf, r.credit);
            buf.writeByte(r.tags.size());
            for (String t : r.tags) WORD.encode(buf, t);
            ByteBufCodecs.VAR_INT.encode(buf, r.plays);
            ByteBufCodecs.VAR_INT.encode(buf, r.hearts);
            // Only the low 24 bits are sent, so 0xFF336699 arrives as 0x336699.
            for (int c : r.slotColours) buf.writeMedium(c & 0xFFFFFF);
            for (String chips : r.slotChips) CHIPS.encode(buf, chips);
            buf.writeByte(r.flags);
            ByteBufCodecs.VAR_INT.encode(buf, r.ageDays);
        }
        buf.writeByte(p.flags);
        WORD.encode(buf, p.statusKey);
        buf.writeByte(p.statusArgs.size());
        for (String a : p.statusArgs) TEXT.encode(buf, a);
        buf.writeByte(p.statusKind);
        ByteBufCodecs.VAR_INT.encode(buf, p.draftsUsed);
        ByteBufCodecs.VAR_INT.encode(buf, p.draftsMax);
    }

    /**
     * Reads the fixed SLOTS colours and chips without a prefix; each variable count is read as an
     * unsigned byte and clamped to MAX_ROWS, MAX_TAGS or MAX_ARGS before the loop runs.
     */
    private static ExchangePagePayload read(ByteBuf buf) {
        int tab = buf.readUnsignedByte();
        int page = ByteBufCodecs.VAR_INT.decode(buf);
        int pageCount = ByteBufCodecs.VAR_INT.decode(buf);
        int total = ByteBufCodecs.VAR_INT.decode(buf);
        int n = Math.min(buf.readUnsignedByte(), MAX_ROWS);
        List<Row> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = ByteBufCodecs.VAR_INT.decode(buf);
            String title = TEXT.decode(buf);
            String credit = TEXT.decode(buf);
            int tagCount = Math.min(buf.readUnsignedByte(), MAX_TAGS);
            List<String> tags = new ArrayList<>(tagCount);
            for (int t = 0; t < tagCount; t++) tags.add(WORD.decode(buf));
            int plays = ByteBufCodecs.VAR_INT.decode(buf);
            int hearts = ByteBufCodecs.VAR_INT.decode(buf);
            int[] colours = new int[SLOTS];
            for (int s = 0; s < SLOTS; s++) colours[s] = buf.readUnsignedMedium();
            List<String> chips = new ArrayList<>(SLOTS);
            for (int s = 0; s < SLOTS; s++) chips.add(CHIPS.decode(buf));
            int flags = buf.readUnsignedByte();
            int age = ByteBufCodecs.VAR_INT.decode(buf);
            // Building through the Row constructor applies the title, credit and chip cuts again
            // to the decoded text.
            rows.add(new Row(id, title, credit, tags, plays, hearts, colours, chips, flags, age));
        }
        int flags = buf.readUnsignedByte();
        String statusKey = WORD.decode(buf);
        int argCount = Math.min(buf.readUnsignedByte(), MAX_ARGS);
        List<String> args = new ArrayList<>(argCount);
        for (int a = 0; a < argCount; a++) args.add(TEXT.decode(buf));
        int kind = buf.readUnsignedByte();
        int used = ByteBufCodecs.VAR_INT.decode(buf);
        int max = ByteBufCodecs.VAR_INT.decode(buf);
        return new ExchangePagePayload(tab, page, pageCount, total, rows, flags, statusKey, args, kind, used, max);
    }

    @Override
    public Type<ExchangePagePayload> type() {
        return TYPE;
    }
}
