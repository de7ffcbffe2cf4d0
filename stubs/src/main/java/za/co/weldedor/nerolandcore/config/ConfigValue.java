// Stand-in for NerolandCore's ConfigValue: one setting of a config schema, holding its current value.
package za.co.weldedor.nerolandcore.config;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/** One setting: its key, default, comment and current value. */
public final class ConfigValue<T> {
    final String key;
    final String comment;
    final String range;
    final T def;
    private final Function<String, T> parse;
    private final UnaryOperator<T> clamp;
    private volatile T value;

    ConfigValue(String key, T def, String comment, String range, Function<String, T> parse, UnaryOperator<T> clamp) {
        this.key = key;
        this.comment = comment;
        this.range = range;
        this.parse = parse;
        this.clamp = clamp;
        this.def = clamp.apply(def);
        this.value = this.def;
    }

    public T get() {
        return value;
    }

    /** Sets the value from file text: out of range is clamped, unreadable or absent means the default. */
    void load(String text) {
        T parsed = null;
        if (text != null) {
            try {
                parsed = parse.apply(text);
            } catch (NumberFormatException e) {
                parsed = null;
            }
        }
        value = parsed == null ? def : clamp.apply(parsed);
    }
}
