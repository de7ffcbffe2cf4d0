package za.co.weldedor.neroarcade.privacy;

import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a store from the server, with an override that outranks the live lookup.
 *
 * <p>{@link #resolve} returns the forced instance when one is set, otherwise it applies the live
 * lookup. {@link #override} accepts {@code null} to clear the forced instance.
 *
 * @param <T> the store type
 */
public final class StoreAccess<T> {
    /** The live lookup — only invoked when no override is present. */
    private final Function<MinecraftServer, T> live;

    /** The forced instance, or null to look up live. */
    @Nullable
    private volatile T override;

    public StoreAccess(Function<MinecraftServer, T> live) {
        this.live = live;
    }

    /**
     * The store to use: the forced instance when present, otherwise the live lookup (which may
     * throw). Null without a server, or when the live lookup returns null.
     */
    @Nullable
    public T resolve(@Nullable MinecraftServer server) {
        T forced = override;
        if (forced != null) {
            return forced;
        }
        return server == null ? null : live.apply(server);
    }

    /** Forces (or, with null, clears) the instance {@link #resolve} returns. */
    public void override(@Nullable T store) {
        this.override = store;
    }
}
