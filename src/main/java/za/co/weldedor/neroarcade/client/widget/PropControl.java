package za.co.weldedor.neroarcade.client.widget;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.bench.BenchModel;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.PropertyKind;
import za.co.weldedor.neroarcade.module.PropertySpec;

/**
 * One module property as a control: a bar for an integer, a toggle for a
 * boolean, and a cycling button for an enum. Every change goes out through
 * {@link Commit}.
 *
 * <p>A drag commits its value <b>on a timer, not only on release</b>, at most
 * {@link #DRAG_COMMIT_HZ} times a second, and once more on release if the
 * value moved since the last send.
 */
public class PropControl extends AbstractWidget {
    private final PropertySpec spec;
    /** The module that declared the property; its language keys are built from it. */
    private final ArcadeModule owner;
    private final int colour;
    private final Commit commit;
    private int value;
    private boolean dragging;
    /** Last value sent, so a drag does not repeat itself. */
    private int lastCommitted = Integer.MIN_VALUE;
    private long lastCommitAt;

    public static final int DRAG_COMMIT_HZ = 10;

    public PropControl(int x, int y, int width, int height, ArcadeModule owner, PropertySpec spec, int value, int colour, Commit commit) {
        super(x, y, width, height, Component.translatable(spec.langKey(owner)));
        this.owner = owner;
        this.spec = spec;
        this.value = value;
        this.colour = colour;
        this.commit = commit;
        // An integer's help text also gets its wheel step; the other kinds pick their key by kind
        // name.
        this.setTooltip(Tooltip.create(spec.kind() == PropertyKind.INT
                ? Component.translatable("neroarcade.bench.help.prop.int",
                Component.translatable(spec.langKey(owner)), wheelStep(spec.max() - spec.min()))
                : Component.translatable("neroarcade.bench.help.prop." + spec.kind().name().toLowerCase(Locale.ROOT),
                Component.translatable(spec.langKey(owner)))));
    }

    /** How far the wheel moves a value of this range. */
    public static int wheelStep(int span) {
        return BenchModel.wheelStep(span);
    }

    /** Disable the control and say why. */
    public void disableWith(Component why) {
        this.active = false;
        this.setTooltip(Tooltip.create(why));
    }

    public boolean isDragging() {
        return dragging;
    }

    public PropertySpec spec() {
        return spec;
    }

    public int value() {
        return value;
    }

    /** Adopt a value from the server. */
    public void setValue(int fromServer) {
        if (dragging) {
            return; // the drag owns the value; the send-back can wait for release
        }
        value = fromServer;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        switch (spec.kind()) {
            case BOOL -> {
                // Any non-zero value counts as on, and a toggle always stores exactly 0 or 1.
                value = value == 0 ? 1 : 0;
                commit.commit(spec, value);
            }

            case ENUM -> {
                final int n = spec.constants().size();
                // Wraps both ways; with 3 constants, a right click on index 0 gives 2. Expects at
                // least one constant, because floorMod by zero throws.
                value = Math.floorMod(value + (event.button() == 1 ? -1 : 1), n);
                commit.commit(spec, value);
            }

            case INT -> {
                dragging = true;
                // A press on the bar jumps to that spot but sends nothing yet. onDrag or onRelease
                // does the send, so a click without movement still commits on release.
                value = valueAt(event.x());
            }
        }
    }

    /** The left button works on every kind; the right button also works on an enum, stepping it backwards. */
    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // && binds tighter than ||: left works for every kind, and right works only for an enum.
        return buttonInfo.button() == 0 || spec.kind() == PropertyKind.ENUM && buttonInfo.button() == 1;
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dx, double dy) {
        if (!dragging) {
            return;
        }
        value = valueAt(event.x());
        final long now = System.currentTimeMillis();
        // 1000 / 10 = 100 ms between sends, and only when the value moved since the last one.
        if (value != lastCommitted && now - lastCommitAt >= 1000L / DRAG_COMMIT_HZ) {
            send(now);
        }
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            // The throttle can swallow the final position, so release sends it if it was never
            // sent.
            if (value != lastCommitted) {
                send(System.currentTimeMillis());
            }
            // Resetting here makes the next drag treat any value as unsent.
            lastCommitted = Integer.MIN_VALUE;
        }
    }

    private void send(long now) {
        lastCommitted = value;
        lastCommitAt = now;
        commit.commit(spec, value);
    }

    /** Wheel steps an integer bar, clamped to its range. */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Returning false leaves the wheel to other handlers when this control cannot use it.
        if (!active || !isMouseOver(x, y) || spec.kind() != PropertyKind.INT || scrollY == 0) {
            return false;
        }
        final int step = wheelStep(spec.max() - spec.min());
        // Clamped to the range; with 0..100, a value of 98 and a step of 5 gives 100.
        final int next = Math.max(spec.min(), Math.min(spec.max(), value + (scrollY > 0 ? step : -step)));
        if (next != value) {
            value = next;
            commit.commit(spec, value);
        }
        return true;
    }

    private int trackX() {
        return getX();
    }

    private int trackWidth() {
        // Room on the right for the value readout.
        return Math.max(10, getWidth() - 30);
    }

    private int valueAt(double mouseX) {
        final int span = spec.max() - spec.min();
        // A range whose max is not above min has only min to offer.
        if (span <= 0) {
            return spec.min();
        }
        // Dragging past either end pins t to 0 or 1. Example: track at x 10, width 90, mouse at 55
        // gives t 0.5, which is 50 in 0..100.
        double t = (mouseX - trackX()) / (double) trackWidth();
        t = Math.max(0.0, Math.min(1.0, t));
        return spec.min() + (int) Math.round(t * span);
    }

    /** The value as it reads: a number, an on/off, or the constant's own name for a choice. */
    public Component valueText() {
        return switch (spec.kind()) {
            case BOOL -> Component.translatable(value != 0 ? "neroarcade.value.on" : "neroarcade.value.off");
            case INT -> Component.literal(Integer.toString(value));

            case ENUM -> {
                // The stored value is an index into the constants; it reads as
                // that constant's own name.
                final String constant = spec.constants().get(Math.floorMod(value, spec.constants().size()));
                yield Component.translatable(spec.constantLangKey(owner, constant));
            }
        };
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        final Font font = Minecraft.getInstance().font;
        final int x = this.getX();
        final int y = this.getY();
        final int w = this.getWidth();
        final int h = this.getHeight();
        final boolean hot = active && this.isHoveredOrFocused();
        final int fill = ArcadeColours.opaque(colour);

        switch (spec.kind()) {
            case INT -> {
                final int tw = trackWidth();
                final int ty = y + (h - 6) / 2;
                g.fill(x, ty, x + tw, ty + 6, hot ? ArcadeColours.EDGE_HOT : ArcadeColours.BUTTON_EDGE);
                g.fill(x + 1, ty + 1, x + tw - 1, ty + 5, ArcadeColours.SLIDER_TROUGH);
                // At least 1, so a range with min equal to max does not divide by zero.
                final int span = Math.max(1, spec.max() - spec.min());
                // Example: tw 90 gives an 88-pixel interior, and 25 in 0..100 fills 22 pixels.
                final int filled = (tw - 2) * (value - spec.min()) / span;
                g.fill(x + 1, ty + 1, x + 1 + filled, ty + 5, fill);
                // The thumb is 2 pixels wide and stands 1 pixel above and below the track.
                g.fill(x + 1 + filled - 1, ty - 1, x + 1 + filled + 1, ty + 7, 0xFFE8ECF4);

                final Component v = valueText();
                g.text(font, v, x + w - font.width(v), y + (h - 8) / 2, 0xFFE8ECF4, false);
            }

            case BOOL, ENUM -> {
                g.fill(x, y, x + w, y + h, hot ? ArcadeColours.EDGE_HOT : ArcadeColours.BUTTON_EDGE);
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, hot ? ArcadeColours.BUTTON_HOVER : ArcadeColours.BUTTON_BODY);
                if (spec.kind() == PropertyKind.BOOL && value != 0) {
                    g.fill(x + 2, y + 2, x + 6, y + h - 2, fill);
                }

                final Component v = valueText();
                final Component shown = spec.kind() == PropertyKind.ENUM
                        ? Component.literal("< ").append(v).append(" >")
                        : v;
                g.text(font, shown, x + (w - font.width(shown)) / 2, y + (h - 8) / 2, 0xFFE8ECF4, false);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    @FunctionalInterface
    public interface Commit {
        void commit(PropertySpec spec, int value);
    }
}
