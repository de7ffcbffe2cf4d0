// Stand-in for the Forge and NeoForge mod locators: reads the [[mods]] tables of a mods.toml file on the class path.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModsToml {
    private ModsToml() {}

    /** Each mod id with its version, from every {@code resource} (e.g. {@code META-INF/mods.toml}) on the class path. */
    public static Map<String, String> versions(String resource) {
        Map<String, String> mods = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(ModsToml.class.getClassLoader().getResources(resource))) {
                String toml;
                try (var in = url.openStream()) {
                    toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Map<String, String> entry = null;
                for (String line : toml.lines().map(String::strip).toList()) {
                    if (line.startsWith("[")) {
                        entry = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                    } else if (entry != null && line.contains("=")) {
                        entry.put(line.substring(0, line.indexOf('=')).strip(),
                                line.substring(line.indexOf('=') + 1).strip().replaceAll("^\"|\"$", ""));
                        if (entry.containsKey("modId")) mods.put(entry.get("modId"), entry.getOrDefault("version", "0"));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }
}
