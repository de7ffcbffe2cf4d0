// Stand-in for Minecraft's FormattedCharSequence: text laid out in display order, read back as a string.
package net.minecraft.util;

public interface FormattedCharSequence {
    String getString();
}
