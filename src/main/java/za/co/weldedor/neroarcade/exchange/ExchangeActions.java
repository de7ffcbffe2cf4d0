package za.co.weldedor.neroarcade.exchange;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.network.ExchangeActionPayload;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;

/**
 * Server-side handler for kiosk actions.
 *
 * <p>Per player a one-second window counts actions; past
 * {@link #ACTIONS_PER_SECOND} further actions are dropped. The window is a pair of
 * longs keyed by UUID, and {@link #forget} clears it. Actions only run while the
 * player has an exchange menu open that is bound to a kiosk. A failing action is
 * answered with a deny reply.
 */
public final class ExchangeActions {

    /** Actions a single player may send per second. */
    public static final int ACTIONS_PER_SECOND = 4;

    /** UUID → {@code [windowStartMillis, count]}. */
    private static final Map<UUID, long[]> WINDOWS = new HashMap<>();

    private ExchangeActions() {}

    /** Refuses silently (no reply) when the menu is gone or the rate is exceeded. */
    public static void handle(ExchangeActionPayload payload, ServerPlayer player) {
        // The menu check runs before the rate check, so an action with no kiosk-bound menu uses no
        // quota. A client-built menu never passes, because its kiosk is null.
        if (!(player.containerMenu instanceof ExchangeMenu menu) || menu.kiosk() == null) {
            return;
        }
        // Quota is taken before the action runs, so actions that later fail or hit the empty
        // default branch still count.
        if (!withinRate(player.getUUID(), System.currentTimeMillis())) {
            return;
        }
        try {
            apply(menu, payload, player);
        } catch (RuntimeException e) {
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] exchange action {} failed ({})", payload.op(),
                    e.getClass().getName());
            Exchange.reply(player, menu, ExchangePages.Status.deny("neroarcade.exchange.deny.failed"));
        }
    }

    /** Sends the first browse page when the menu opens. */
    public static void opened(ServerPlayer player, ExchangeMenu menu) {
        // Opening always resets to the browse tab, page 0, whatever tab was shown before.
        menu.view(ExchangePagePayload.TAB_LISTINGS, 0);
        // A disabled exchange still sends the first page, carrying a deny banner.
        Exchange.reply(player, menu, Exchange.enabled() ? ExchangePages.Status.NONE
                : ExchangePages.Status.deny(ExchangeRules.DISABLED));
    }

    private static void apply(ExchangeMenu menu, ExchangeActionPayload payload, ServerPlayer player) {
        switch (payload.op()) {
            case PAGE -> {
                menu.view(ExchangePagePayload.TAB_LISTINGS, payload.page());
                Exchange.reply(player, menu, ExchangePages.Status.NONE);
            }
            case DRAFTS -> {
                menu.view(ExchangePagePayload.TAB_DRAFTS, payload.page());
                Exchange.reply(player, menu, ExchangePages.Status.NONE);
            }
            // Resends the current tab and page without changing either.
            case SELECT -> Exchange.sendPage(player, menu);
            case PUBLISH -> Exchange.publish(player, menu);
            case UNPUBLISH -> Exchange.reply(player, menu,
                    Exchange.unpublish(player, payload.listingId()));
            case DOWNLOAD -> Exchange.reply(player, menu,
                    Exchange.download(player, menu, payload.listingId()));
            case HEART -> Exchange.reply(player, menu,
                    Exchange.heart(player, payload.listingId()));
            case FETCH_DRAFT -> Exchange.reply(player, menu,
                    Exchange.fetchDraft(player, menu, payload.listingId()));
            default -> {
            }
        }
    }

    /**
     * One tick per action; refused past {@link #ACTIONS_PER_SECOND} in the current
     * second. The quota covers all action kinds together.
     *
     * @return {@code true} when the action may proceed
     */
    public static boolean withinRate(final UUID player, final long nowMillis) {
        long[] window = WINDOWS.computeIfAbsent(player, p -> new long[]{nowMillis, 0L});
        // This is a fixed window, not a sliding one. With a start of 1000, calls at 1999 fall in
        // the same window and a call at 2000 opens a new one. Up to 8 actions can therefore pass
        // within about one second across a boundary.
        if (nowMillis - window[0] >= 1000L || nowMillis < window[0]) {
            window[0] = nowMillis; // a new second (clock step backwards also forgives)
            window[1] = 0;
        }
        // The fifth action in a window is refused. Refusals do not raise the count.
        if (window[1] >= ACTIONS_PER_SECOND) {
            return false;
        }
        window[1]++;
        return true;
    }

    /** Drops the player's rate window. */
    public static void forget(final UUID player) {
        // The next action creates a fresh window.
        WINDOWS.remove(player);
    }

    /** Whether a rate window is held for this player. */
    public static boolean holdsWindow(final UUID player) {
        return WINDOWS.containsKey(player);
    }

    public static void clear() {
        WINDOWS.clear();
    }
}
