// Stand-in for Minecraft's FormattedText: a piece of text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }

    static FormattedText composite(FormattedText... parts) {
        return () -> {
            StringBuilder out = new StringBuilder();
            for (FormattedText part : parts) out.append(part.getString());
            return out.toString();
        };
    }
}
