// Stand-in for Minecraft's KeyMapping: a named key binding with its key code and held state; every mapping made is kept in ALL by name.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every mapping made, by name, so the host can press one. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final int key;
    private boolean down;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = keyCode;
        ALL.put(name, this);
    }

    public String getName() { return name; }

    /** The bound key's code. */
    public int keyCode() { return key; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    public boolean matches(KeyEvent event) { return event.key() == key; }

    /** The bound key's name: the character for a printable key, else a name or the code. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(switch (key) {
            case 32 -> "Space";
            case 256 -> "Escape";
            case 257 -> "Enter";
            case 262 -> "Right";
            case 263 -> "Left";
            case 264 -> "Down";
            case 265 -> "Up";
            case 340 -> "Left Shift";
            default -> key > 32 && key < 97 ? String.valueOf((char) key) : "Key " + key;
        });
    }

    /** A Controls category. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
