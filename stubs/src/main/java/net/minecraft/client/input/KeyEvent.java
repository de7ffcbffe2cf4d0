// Stand-in for Minecraft's KeyEvent: a key press or release with GLFW key codes (256 Escape, 257 Enter, 32 Space, 258 Tab).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }

    public boolean isSelection() { return key == 257 || key == 32 || key == 335; }

    public boolean isCycleFocus() { return key == 258; }
}
