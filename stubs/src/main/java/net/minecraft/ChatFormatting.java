// Stand-in for Minecraft's ChatFormatting: the chat colours and formats the mod names.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public enum ChatFormatting {
    DARK_GRAY(0x555555), GRAY(0xAAAAAA), RED(0xFF5555), WHITE(0xFFFFFF), ITALIC(null);

    private final Integer rgb;

    ChatFormatting(Integer rgb) {
        this.rgb = rgb;
    }

    public @Nullable Integer getColor() {
        return rgb;
    }
}
