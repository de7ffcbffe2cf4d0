/*
 * Immutable key data whose predicates compare the key code against fixed numeric codes.
 */
package za.co.weldedor.neroarcade.client.input.compat;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
    public boolean isSelection() { return key == 257 || key == 32 || key == 335; }
    public boolean isCycleFocus() { return key == 258; }
}
