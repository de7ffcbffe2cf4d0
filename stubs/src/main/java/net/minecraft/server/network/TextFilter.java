// Stand-in for Minecraft's TextFilter: the server's chat filter; this one lets every text through unchanged.
package net.minecraft.server.network;

import java.util.concurrent.CompletableFuture;

public interface TextFilter {
    TextFilter DUMMY = text -> CompletableFuture.completedFuture(FilteredText.passThrough(text));

    CompletableFuture<FilteredText> processStreamMessage(String text);
}
