package za.co.weldedor.neroarcade.bench;

import java.util.Optional;

/**
 * What a title is allowed to be.
 */
public final class TitleRules {

    /** The longest title, in code points. */
    public static final int MAX_LENGTH = 32;

    private TitleRules() {
    }

    /**
     * The title a save will write, or nothing when there is none: drop
     * control, format, separator, unassigned, private-use and surrogate
     * code points, trim the spaces, then check the length.
     *
     * @param raw what the field held
     * @return the cleaned title, or nothing when there is none
     */
    public static Optional<String> clean(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        var out = new StringBuilder();
        raw.codePoints()
                .filter(c -> {
                    int type = Character.getType(c);
                    return type != Character.CONTROL
                            && type != Character.FORMAT
                            && type != Character.LINE_SEPARATOR
                            && type != Character.PARAGRAPH_SEPARATOR
                            && type != Character.UNASSIGNED
                            && type != Character.PRIVATE_USE
                            && type != Character.SURROGATE;
                })
                .forEach(out::appendCodePoint);
        var cleaned = out.toString().strip();
        int length = cleaned.codePointCount(0, cleaned.length());
        if (length < 1 || length > MAX_LENGTH) {
            return Optional.empty();
        }
        return Optional.of(cleaned);
    }
}
