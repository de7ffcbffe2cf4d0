package za.co.weldedor.neroarcade.client.exchange;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.network.ExchangePagePayload;

/**
 * The Module Exchange's client-side mirror of the server's board page. Bumps a
 * version on every accepted page so a screen notices new stock and rebuilds its rows;
 * the last message wins.
 */
public final class ClientExchange {

    @Nullable
    private static ExchangePagePayload page;
    private static int version;

    private ClientExchange() {
    }

    /** Accept a fresh page. */
    public static void accept(ExchangePagePayload payload) {
        page = payload;
        version++;
    }

    /** The last page, or null before one arrives. */
    @Nullable
    public static ExchangePagePayload page() {
        return page;
    }

    /** Increments on every accepted page and on clear; a screen's rebuild trigger. */
    public static int version() {
        return version;
    }

    /** Forget the page (screen closed / disconnect). */
    public static void clear() {
        page = null;
        version++;
    }
}
