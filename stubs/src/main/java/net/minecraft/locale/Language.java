// Stand-in for Minecraft's Language: translation strings read from the mod's assets/neroarcade/lang/en_us.json on the classpath and the NeroEconomy stand-in's, plus the game's own few strings the mod shows.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Language {
    /** The mod's strings, and those of the NeroEconomy stand-in that it shows. */
    private static final List<String> RESOURCES = List.of("/assets/neroarcade/lang/en_us.json",
            "/assets/neroeconomy/lang/en_us.json");
    private static Language instance;

    private final Map<String, String> strings;

    private Language(Map<String, String> strings) {
        this.strings = strings;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    private static Map<String, String> load() {
        // Of the game's own strings only these two are built in, so other game keys come back
        // unchanged from getOrDefault unless a listed file defines them.
        Map<String, String> out = new HashMap<>(Map.of("container.inventory", "Inventory", "key.keyboard.escape", "Esc"));
        for (String resource : RESOURCES) {
            try (InputStream in = Language.class.getResourceAsStream(resource)) {
                if (in == null) continue;
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    out.put(e.getKey(), e.getValue().getAsString());
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + resource, e);
            }
        }
        return out;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return strings.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return strings.containsKey(key);
    }

    /**
     * Returns the plain string, dropping styles and with no bidirectional reordering, unlike
     * Minecraft's language.
     */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        String s = text.getString();
        return () -> s;
    }
}
