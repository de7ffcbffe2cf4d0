package za.co.weldedor.neroarcade.game;

import java.util.List;
import java.util.Locale;

/**
 * Why a cartridge failed to decode or resolve. Carries a {@link Code}, its
 * translation key and the format args, so the reason can be shown to the
 * player.
 */
public final class ValidationError extends Exception {
    private static final long serialVersionUID = 1L;

    /** The reason, mapped 1-1 onto cartridge-error language keys. */
    public enum Code {
        TOO_LARGE, NEWER_SCHEMA, MALFORMED, BAD_TITLE, BAD_ID, BAD_LINEAGE, BAD_CREDIT,
        UNKNOWN_SLOT, STACK_OVERFLOW, UNKNOWN_MODULE, WRONG_SLOT, BAD_PROPERTY, OVER_BUDGET;

        /** The translation key for this reason. */
        public String langKey() {
            return "neroarcade.cartridge.error." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** The failure class. */
    public final Code code;
    /** Its translation key, precomputed. */
    public final String langKey;
    /** Format args for the translation (bad id, slot name...). */
    public final List<String> args;

    /**
     * @param code the reason
     * @param args format args for the translation, when the message wants
     *             specifics (offending module id, declared size, ...)
     */
    public ValidationError(Code code, String... args) {
        super(code.name() + (args.length == 0 ? "" : " " + String.join(", ", args)));
        this.code = code;
        this.langKey = code.langKey();
        this.args = List.of(args);
    }
}
