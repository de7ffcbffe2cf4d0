// Stand-in for Minecraft's AbstractWidget: a rectangle on a screen with a message, a tooltip, hover/focus state and click handling.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWidget implements GuiEventListener {
    private static final SoundEvent CLICK = SoundEvent.createVariableRangeEvent(
            Identifier.fromNamespaceAndPath("minecraft", "ui.button.click"));

    /**
     * Position and size are fixed at construction here; Minecraft's widget can be moved and
     * resized after it is made.
     */
    private final int x, y, width, height;
    private Component message;
    private @Nullable Tooltip tooltip;
    private boolean focused;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public @Nullable Tooltip getTooltip() { return tooltip; }

    public void setTooltip(@Nullable Tooltip tooltip) { this.tooltip = tooltip; }

    @Override public boolean isFocused() { return focused; }

    @Override public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isHoveredOrFocused() { return isHovered || focused; }

    public boolean isMouseOver(double mx, double my) {
        return active && visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    /** Draws the widget when visible, then its tooltip while the mouse is over it. */
    public final void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (!visible) return;
        isHovered = mx >= x && my >= y && mx < x + width && my < y + height;
        extractWidgetRenderState(g, mx, my, partialTick);
        if (isHovered && tooltip != null) {
            Font font = Minecraft.getInstance().font;
            g.setTooltipForNextFrame(font, font.split(tooltip.message(), 170), mx, my);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    /**
     * Adds nothing here; Minecraft's version narrates the widget's message and usage hints.
     */
    protected void defaultButtonNarrationText(NarrationElementOutput output) {
    }

    protected boolean isValidClickButton(MouseButtonInfo info) { return info.button() == 0; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isValidClickButton(event.buttonInfo()) || !isMouseOver(event.x(), event.y())) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!isValidClickButton(event.buttonInfo())) return false;
        onRelease(event);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    /**
     * Nothing here calls this; Minecraft's widget calls it from mouseDragged for a valid button.
     */
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
    }

    public void playDownSound(SoundManager sounds) { sounds.play(SimpleSoundInstance.forUI(CLICK, 1.0F, 0.25F)); }
}
