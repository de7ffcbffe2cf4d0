// Stand-in for Minecraft's Font: a fixed-width measure (6 px a character, 9 px a line) with word wrap and cut.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * 6; }

    public int width(FormattedText text) { return width(text.getString()); }

    /** The longest start of the text no wider than {@code maxWidth}. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        String s = text.getString();
        return FormattedText.of(s.substring(0, Math.min(s.length(), Math.max(0, maxWidth / 6))));
    }

    /** Wraps at spaces (and at newlines) into lines no wider than {@code maxWidth}; a longer word is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int max = Math.max(1, maxWidth / 6);
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (next.length() <= max) {
                    line = next;
                    continue;
                }
                if (!line.isEmpty()) out.add(sequence(line));
                for (; word.length() > max; word = word.substring(max)) out.add(sequence(word.substring(0, max)));
                line = word;
            }
            out.add(sequence(line));
        }
        return out;
    }

    private static FormattedCharSequence sequence(String line) { return () -> line; }
}
