// Stand-in for Minecraft's FilteredText: a text as typed and as the filter left it (null when wholly filtered).
package net.minecraft.server.network;

import org.jetbrains.annotations.Nullable;

public record FilteredText(String raw, @Nullable String filtered) {
    public static FilteredText passThrough(String text) {
        return new FilteredText(text, text);
    }

    public boolean isFiltered() {
        return !raw.equals(filtered);
    }

    public String filteredOrEmpty() {
        return filtered == null ? "" : filtered;
    }
}
