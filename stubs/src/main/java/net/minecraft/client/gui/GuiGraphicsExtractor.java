// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen or HUD layer draws (rectangles, text, blits, items, tooltips); nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    /** One draw call in GUI pixels after the pose; kind is fill, outline, text, blit, item or tooltip. */
    public record Op(String kind, int x0, int y0, int x1, int y1, int argb, String text) {}

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack();
    private final List<Op> ops = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    /** Every call recorded, in order. */
    public List<Op> ops() { return ops; }

    /** The text of every text, item and tooltip call, in order. */
    public List<String> drawnText() {
        return ops.stream().filter(op -> !op.text().isEmpty() && !op.kind().equals("blit")).map(Op::text).toList();
    }

    private void add(String kind, float x0, float y0, float x1, float y1, int argb, String text) {
        ops.add(new Op(kind, Math.round(pose.m00 * x0 + pose.m20), Math.round(pose.m11 * y0 + pose.m21),
                Math.round(pose.m00 * x1 + pose.m20), Math.round(pose.m11 * y1 + pose.m21), argb, text));
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) { add("fill", x0, y0, x1, y1, argb, ""); }

    public void outline(int x, int y, int w, int h, int argb) { add("outline", x, y, x + w, y + h, argb, ""); }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        add("text", x, y, x + font.width(text), y + font.lineHeight, argb, text);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void centeredText(Font font, String text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        centeredText(font, text.getString(), centreX, y, argb);
    }

    /** A textured rectangle; the op's text is the texture id. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        add("blit", x0, y0, x1, y1, -1, texture.toString());
    }

    /** An item in a 16x16 cell; the op's text is "count name". */
    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) add("item", x, y, x + 16, y + 16, -1, stack.getCount() + " " + stack.getHoverName().getString());
    }

    /** A tooltip at (x, y); the op's text is its lines joined by newlines. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        add("tooltip", x, y, x, y, -1, String.join("\n", lines.stream().map(FormattedCharSequence::getString).toList()));
    }
}
