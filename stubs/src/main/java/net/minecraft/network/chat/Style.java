// Stand-in for Minecraft's Style: a text colour and the formats (bold, italic, ...) applied to a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumSet;
import java.util.Set;

/**
 * Holds an optional colour and a set of formats without changing them; withColor and applyFormat
 * each return a new Style.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final TextColor color;
    private final Set<ChatFormatting> formats;

    private Style(TextColor color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    public TextColor getColor() {
        return color;
    }

    public boolean has(ChatFormatting format) {
        return formats.contains(format);
    }

    public Style withColor(TextColor color) {
        return new Style(color, formats);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style applyFormat(ChatFormatting format) {
        if (format.getColor() != null) return withColor(format.getColor());
        Set<ChatFormatting> more = EnumSet.noneOf(ChatFormatting.class);
        more.addAll(formats);
        more.add(format);
        return new Style(color, more);
    }
}
