// Stand-in for NerolandCore's ConfigSchema: a mod's declared settings with defaults, ranges and comments.
package za.co.weldedor.nerolandcore.config;

import java.util.ArrayList;
import java.util.List;

/** The settings of one mod's config file, in declaration order. */
public final class ConfigSchema {
    final String modId;
    final String description;
    final List<ConfigValue<?>> values = new ArrayList<>();

    private ConfigSchema(String modId, String description) {
        this.modId = modId;
        this.description = description;
    }

    public static ConfigSchema create(String modId, String description) {
        return new ConfigSchema(modId, description);
    }

    /** {@code synced}: whether the server's value applies to every player (not used by this stand-in). */
    public ConfigValue<Boolean> bool(String key, boolean def, boolean synced, String comment) {
        return add(new ConfigValue<>(key, def, comment, "true or false",
                t -> t.equalsIgnoreCase("true") ? Boolean.TRUE : t.equalsIgnoreCase("false") ? Boolean.FALSE : null,
                v -> v));
    }

    public ConfigValue<Integer> intRange(String key, int def, int min, int max, boolean synced, String comment) {
        return add(new ConfigValue<>(key, def, comment, min + " to " + max,
                t -> (int) Math.max(min, Math.min(max, Long.parseLong(t))),
                v -> Math.max(min, Math.min(max, v))));
    }

    public ConfigValue<Double> doubleRange(String key, double def, double min, double max, boolean synced, String comment) {
        return add(new ConfigValue<>(key, def, comment, min + " to " + max,
                t -> {
                    double d = Double.parseDouble(t);
                    return Double.isFinite(d) ? d : null;
                },
                v -> Math.max(min, Math.min(max, v))));
    }

    private <T> ConfigValue<T> add(ConfigValue<T> value) {
        values.add(value);
        return value;
    }
}
