// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse and key input and can hold focus.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }

    default boolean keyPressed(KeyEvent event) { return false; }

    /** A typed character (the stand-in's plain form of Minecraft's character event). */
    default boolean charTyped(char c) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
