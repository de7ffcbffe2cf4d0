package za.co.weldedor.neroarcade.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.game.CartridgeIds;

/**
 * Push notification wording for the Arcade "nerolink" producer.
 *
 * <p>Every string Arcade asks neroLink to show lives here and in
 * {@code assets/neroarcade/lang/en_us.json}, with the English text inline as a fallback.
 * {@link #english} reads the shipped lang table.
 *
 * <p>Notifications carry a cartridge <em>title</em>, ranks and counts. Titles are cleaned and
 * capped before use. The deep link is built only from an id that passes
 * {@link CartridgeIds#isValid}.
 *
 * <p>Notify shape:
 * <pre>{@code
 * { title, body, deepLink? }   // ≤120 / ≤240 chars, control chars stripped
 * }</pre>
 */
public final class ArcadePushCopy {
    /** The producer's top-level key in the nerolink envelope. */
    public static final String FIELD = "_notify";

    /** Cap on {@code notify.title}. */
    public static final int TITLE_MAX = 120;
    /** Cap on {@code notify.body}. */
    public static final int BODY_MAX = 240;
    /** Cap on {@code notify.deepLink}; longer links are dropped. */
    public static final int LINK_MAX = 256;
    /** Cap for a cartridge title in push text. */
    public static final int CARTRIDGE_TITLE_MAX = 32;

    /** Placeholder for the server address in deep links. */
    public static final String SERVER_PLACEHOLDER = "{server}";
    /** The Arcade module name in deep links. */
    public static final String APP_MODULE = "arcade";

    /** The deep-link grammar, Arcade arm:
     *  {@code nerolink://server/{server}/arcade/{cartridge}[/…]}. */
    public static final Pattern DEEP_LINK = Pattern.compile(
            "^nerolink://server/[A-Za-z0-9_-]{1,64}/[a-z0-9_-]{1,32}(/[A-Za-z0-9_-]{1,64}){0,2}$");

    private static final String LANG = "/assets/neroarcade/lang/en_us.json";
    private static volatile Map<String, String> english;

    private ArcadePushCopy() {}

    // ---- copy composition ----

    /**
     * The record-beaten notification.
     *
     * @param newRank where the score landed, or {@code null} when it missed the top-10
     */
    public static JsonObject recordNotify(String cartridgeTitle, @Nullable Integer newRank, String cartridgeId) {
        return notify(english(KEY_RECORD_TITLE, "Record beaten"), recordBody(cartridgeTitle, newRank), cartridgeId);
    }

    /** The record-beaten sentence capped to the body length. */
    public static String recordAlertText(String cartridgeTitle, @Nullable Integer newRank) {
        return cap(recordBody(cartridgeTitle, newRank), BODY_MAX);
    }

    private static String recordBody(String cartridgeTitle, @Nullable Integer newRank) {
        if (newRank == null) {
            // A null rank means the score left the top 10, so no rank number is shown.
            return format(english(KEY_RECORD_OFF, "Your record on %s was beaten — you are off the top 10"),
                    safeTitle(cartridgeTitle));
        }
        return format(english(KEY_RECORD, "Your record on %s was beaten — now #%s"),
                safeTitle(cartridgeTitle), Integer.toString(newRank.intValue()));
    }

    /**
     * The download summary notification: a single count reads "downloaded once", otherwise the
     * total, with {@code more} appended as "(+N more)" when positive. The deep link is
     * {@link #deepLink} of {@code cartridgeId}; without a valid link the notification is sent
     * without one.
     *
     * @param count the download total
     * @param more the number appended as "(+N more)"
     */
    public static JsonObject downloadNotify(String cartridgeTitle, int count, int more, String cartridgeId) {
        String body;
        if (count == 1) {
            body = format(english(KEY_DOWNLOADED_ONE, "%s was downloaded once today"), safeTitle(cartridgeTitle));
        } else {
            body = format(english(KEY_DOWNLOADED, "%s was downloaded %s times today"), safeTitle(cartridgeTitle),
                    Integer.toString(Math.max(0, count)));
        }
        // A more value of zero or less adds no suffix.
        if (more > 0) {
            body = body + format(english(KEY_MORE, " (+%s more)"), Integer.toString(more));
        }
        return notify(english(KEY_DOWNLOADED_TITLE, "Cartridge downloaded"), body, cartridgeId);
    }

    /**
     * The deep link opening {@code cartridgeId} under Arcade, or {@code null} when the id fails
     * {@link CartridgeIds#isValid} or the assembled link would exceed {@link #LINK_MAX}.
     */
    @Nullable
    public static String deepLink(String cartridgeId) {
        if (!CartridgeIds.isValid(cartridgeId)) {
            return null;
        }
        String link = "nerolink://server/" + SERVER_PLACEHOLDER + "/" + APP_MODULE + "/" + cartridgeId;
        // The fixed part of the link is 34 chars, counting the literal {server} placeholder, so an
        // id can be at most 222 chars. A longer id gives no link.
        return link.length() <= LINK_MAX ? link : null;
    }

    /** The stable alert id for a cartridge's record alert. */
    public static String recordAlertId(String cartridgeId) {
        // The same cartridge id always gives the same alert id. The id is used as given and is not
        // validated.
        return "neroarcade." + cartridgeId + ".record";
    }

    private static JsonObject notify(String title, String body, String cartridgeId) {
        JsonObject out = new JsonObject();
        out.addProperty("title", cap(title, TITLE_MAX));
        out.addProperty("body", cap(body, BODY_MAX));
        // When there is no valid link, the deepLink key is left out rather than set empty.
        String link = deepLink(cartridgeId);
        if (link != null) {
            out.addProperty("deepLink", link);
        }
        return out;
    }

    // ---- presence labels ----

    /** "&lt;Dimension&gt; · Solo cabinet" (one cabinet or fewer) / "&lt;Dimension&gt; · Linked hall (N
     *  cabinets)" (two or more). */
    public static String cabinetLabel(String dimensionId, int cabinets) {
        String dimension = dimensionName(dimensionId);
        // Zero or negative cabinet counts read as a solo cabinet.
        if (cabinets <= 1) {
            return cap(format(english(KEY_LABEL_SOLO, "%s · Solo cabinet"), dimension), TITLE_MAX);
        }
        return cap(format(english(KEY_LABEL_HALL, "%s · Linked hall (%s cabinets)"), dimension,
                Integer.toString(cabinets)), TITLE_MAX);
    }

    /**
     * A dimension id as a human label: the three vanilla dimensions by name, anything else from
     * its resource path ({@code minecraft:deep_dark} → "Deep Dark"). Never empty: a missing or
     * blank id reads "Unknown".
     */
    public static String dimensionName(String dimensionId) {
        if (dimensionId == null || dimensionId.isBlank()) {
            return "Unknown";
        }
        switch (dimensionId) {
            case "minecraft:overworld":
                return "Overworld";
            case "minecraft:the_nether":
                return "The Nether";
            case "minecraft:the_end":
                return "The End";
            default:
                break;
        }
        int colon = dimensionId.indexOf(':');
        // Only the first colon splits the namespace. Anything after it stays in the path.
        String path = colon >= 0 ? dimensionId.substring(colon + 1) : dimensionId;
        StringBuilder out = new StringBuilder();
        // Runs of _, /, . and - become one space, so minecraft:deep_dark gives "Deep Dark". A
        // leading separator yields an empty first word, which is skipped.
        for (String word : path.toLowerCase(Locale.ROOT).split("[_/.\\-]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // If stripping leaves nothing, the label falls back to "Unknown". Otherwise it is capped
        // at 48 chars.
        String cleaned = clean(out.toString());
        return cleaned.isEmpty() ? "Unknown" : cap(cleaned, 48);
    }

    // ---- sanitization ----

    /**
     * Strip control, format (invisible, e.g. bidi controls and ZERO WIDTH SPACE) and
     * line/paragraph separator characters, then trim the outer edges so a stripped prefix
     * leaves no leading whitespace.
     */
    public static String clean(@Nullable String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        text.codePoints().filter(cp -> {
            int type = Character.getType(cp);
            // C0 controls and DEL are excluded by value. The other categories catch C1 controls,
            // bidi and zero-width marks, and Unicode line and paragraph separators.
            return cp >= 0x20 && cp != 0x7F
                    && type != Character.CONTROL && type != Character.FORMAT
                    && type != Character.LINE_SEPARATOR && type != Character.PARAGRAPH_SEPARATOR;
        }).forEach(out::appendCodePoint);
        return out.toString().trim();
    }

    /**
     * A cartridge title for notification text: cleaned, capped, never empty — a blank title
     * becomes lang's {@code title.fallback}, "a cartridge".
     */
    public static String safeTitle(@Nullable String title) {
        // Capping happens before the empty check, so a title made only of stripped characters
        // still falls back to the lang text.
        String cleaned = cap(clean(title), CARTRIDGE_TITLE_MAX);
        return cleaned.isEmpty() ? english(KEY_FALLBACK_TITLE, "a cartridge") : cleaned;
    }

    /** Clean and cap to a character bound, never splitting a surrogate pair. */
    static String cap(String text, int max) {
        // Cleaning again here means every capped string is sanitized, even when the caller never
        // called clean.
        String clean = clean(text);
        if (clean.length() <= max) {
            return clean;
        }
        int end = max;
        // Dropping a trailing high surrogate keeps a pair whole. An emoji at chars 119–120 under a
        // cap of 120 would leave a lone half at 119, so the cut falls at 119 and the emoji is lost
        // entirely.
        if (Character.isHighSurrogate(clean.charAt(end - 1))) {
            end--;
        }
        // Trimming after the cut removes a space left at the new end.
        return clean.substring(0, end).trim();
    }

    private static String format(String pattern, String... args) {
        try {
            // Locale.ROOT keeps the output the same whatever the server's default locale is.
            return String.format(Locale.ROOT, pattern, (Object[]) args);
        } catch (RuntimeException badPattern) {
            // A broken translated pattern must never cost the player a push.
            return String.join(" ", args);
        }
    }

    // ---- lang-table access (English) ----

    // Lang keys for the push copy.
    static final String KEY_RECORD_TITLE = "link.neroarcade.push.record.title";
    static final String KEY_RECORD = "link.neroarcade.push.record";
    static final String KEY_RECORD_OFF = "link.neroarcade.push.record.off";
    static final String KEY_DOWNLOADED_TITLE = "link.neroarcade.push.downloaded.title";
    static final String KEY_DOWNLOADED = "link.neroarcade.push.downloaded";
    static final String KEY_DOWNLOADED_ONE = "link.neroarcade.push.downloaded.one";
    static final String KEY_MORE = "link.neroarcade.push.more";
    static final String KEY_FALLBACK_TITLE = "link.neroarcade.title.fallback";
    static final String KEY_LABEL_SOLO = "link.neroarcade.label.solo";
    static final String KEY_LABEL_HALL = "link.neroarcade.label.hall";

    /** The shipped English copy for {@code key}, or {@code fallback} when absent or blank. */
    static String english(String key, String fallback) {
        String value = table().get(key);
        // A blank translation counts as missing, so a notification is never sent with an empty
        // title or body.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static Map<String, String> table() {
        // The field is volatile and read once into a local, so the table is loaded at most once.
        // An empty table from a failed load is also cached, so a missing resource is not read
        // again.
        Map<String, String> local = english;
        if (local == null) {
            synchronized (ArcadePushCopy.class) {
                local = english;
                if (local == null) {
                    local = load();
                    english = local;
                }
            }
        }
        return local;
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        try (InputStream in = ArcadePushCopy.class.getResourceAsStream(LANG)) {
            if (in == null) {
                // With no resource, every lookup gets its inline English fallback.
                return Map.of();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                        // Only Arcade's own link keys are kept. Nested objects and arrays are
                        // skipped, so every entry is a plain string.
                        if (e.getKey().startsWith("link.neroarcade.") && e.getValue().isJsonPrimitive()) {
                            out.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // With no table every lookup serves its inline fallback.
            return Map.of();
        }
        // The copy is immutable, so every caller sharing the table can read it without locking.
        return Map.copyOf(out);
    }
}
