// Stand-in for NerolandCore's ConfigManager: reads and writes each registered schema's config file.
package za.co.weldedor.nerolandcore.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads {@code <config dir>/<modId>.toml} ({@code key = value} lines, {@code #} comments) into a
 * schema, then writes the file back with every key, its comment, range and default.
 */
public final class ConfigManager {
    private static volatile Path configDir = Path.of("config");

    private ConfigManager() {
    }

    /** Stand-in only: where config files live (the host or a test sets it). */
    public static void setConfigDir(Path dir) {
        configDir = dir;
    }

    /** Reads the schema's file (again, when already registered), then writes it back. */
    public static synchronized void register(ConfigSchema schema) {
        Path file = configDir.resolve(schema.modId + ".toml");
        try {
            Map<String, String> read = new HashMap<>();
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (!line.strip().startsWith("#") && eq > 0) {
                        read.put(line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                    }
                }
            }
            StringBuilder out = new StringBuilder("# ").append(schema.description).append('\n');
            for (ConfigValue<?> value : schema.values) {
                value.load(read.get(value.key));
                out.append("\n# ").append(value.comment)
                        .append("\n# range: ").append(value.range).append(", default: ").append(value.def)
                        .append('\n').append(value.key).append(" = ").append(value.get()).append('\n');
            }
            Files.createDirectories(configDir);
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("config file " + file, e);
        }
    }
}
