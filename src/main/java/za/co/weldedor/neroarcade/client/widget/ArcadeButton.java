package za.co.weldedor.neroarcade.client.widget;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.client.ArcadeColours;

/**
 * A button drawn as a beveled dark plate with a cyan edge on hover or focus.
 *
 * <p>An inactive button carries the reason it is inactive: {@link #disable(Component)}
 * sets it, it shows as the tooltip, and {@link #why()} hands it out.
 */
public class ArcadeButton extends AbstractWidget {
    private final Consumer<ArcadeButton> onPress;
    private boolean danger;
    private @Nullable Component why;
    private @Nullable Component help;
    private @Nullable Component shownTip;

    public ArcadeButton(int x, int y, int width, int height, Component label, Consumer<ArcadeButton> onPress) {
        super(x, y, width, height, label);
        this.onPress = onPress;
    }

    /** A destructive action: drawn with a red edge so it cannot be missed. */
    public ArcadeButton danger(boolean value) {
        danger = value;
        return this;
    }

    /** Undo {@link #disable}: the button works again and clears its why. */
    public void enable() {
        active = true;
        why = null;
        sync();
    }

    /** Make the button inactive: greyed, with the reason as its tooltip. */
    public void disable(Component reason) {
        active = false;
        why = reason;
        sync();
    }

    /** What a live button does, shown as its tooltip while it is active. */
    public void setHelp(@Nullable Component value) {
        help = value;
        sync();
    }

    /** Why this button is greyed -- null while live. */
    public @Nullable Component why() {
        // Gated on active as well as the field, because active can be set directly through the
        // inherited field, and a live button must never report a reason.
        return active ? null : why;
    }

    /** Keep the hover tooltip in step with whatever this button is now. */
    private void sync() {
        final Component tip = active ? help : why;
        // The tooltip is rebuilt only when the shown text actually changes, so repeated enable(),
        // disable() or setHelp() calls with the same text leave the existing Tooltip alone.
        if (!Objects.equals(tip, shownTip)) {
            shownTip = tip;
            this.setTooltip(tip == null ? null : Tooltip.create(tip));
        }
    }

    /** Fire the action in code, the same as a click, as long as the button is live. */
    public void press() {
        // Clicks and keys both come through here, so a greyed or hidden button never fires,
        // whoever asks.
        if (active && visible) {
            onPress.accept(this);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        press();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // press() plays no sound, so the key path plays the click sound itself. Returning true
        // consumes the key only when the button acted.
        if (active && visible && event.isSelection()) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            press();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        final int x = this.getX();
        final int y = this.getY();
        final int w = this.getWidth();
        final int h = this.getHeight();
        // Only an active button can look hot, so a greyed button shows no hover or focus edge.
        final boolean hot = active && this.isHoveredOrFocused();

        final int edge;
        final int body;
        if (!active) {
            edge = ArcadeColours.DISABLED_EDGE;
            body = ArcadeColours.DISABLED_BODY;
        } else if (danger) {
            // The red edge stays the same on hover; only the body lightens.
            edge = ArcadeColours.DANGER_EDGE;
            body = hot ? ArcadeColours.BUTTON_HOVER : ArcadeColours.BUTTON_BODY;
        } else {
            edge = hot ? ArcadeColours.EDGE_HOT : ArcadeColours.BUTTON_EDGE;
            body = hot ? ArcadeColours.BUTTON_HOVER : ArcadeColours.BUTTON_BODY;
        }
        // Filling the whole rectangle with the edge colour and then the body 1 px inset leaves a
        // 1-pixel border.
        g.fill(x, y, x + w, y + h, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, body);
        // A faint white line along the top inside the border gives the bevel.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x22FFFFFF);

        final int text = !active ? ArcadeColours.DISABLED_TEXT : 0xFFE8ECF4;
        final Font font = Minecraft.getInstance().font;
        final Component label = this.getMessage();
        // Centres an 8-pixel-high line; for example, h = 20 puts the text at y + 6.
        g.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, text, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
