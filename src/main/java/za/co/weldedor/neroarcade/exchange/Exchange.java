package za.co.weldedor.neroarcade.exchange;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.bench.BenchActions;
import za.co.weldedor.neroarcade.bench.TitleRules;
import za.co.weldedor.neroarcade.compat.economy.CoinOp;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.data.NeroArcadeData;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.item.ItemGiving;
import za.co.weldedor.neroarcade.item.StoredCartridge;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.privacy.CreditOptIn;
import za.co.weldedor.neroarcade.privacy.Tombstones;
import za.co.weldedor.neroarcade.progression.ArcadeMilestones;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModSounds;
import za.co.weldedor.neroarcade.server.ServerHooks;

/** Server-side handling of every exchange kiosk action: publish, unpublish, download,
 *  heart and draft fetch, plus the in-memory heart state and the hourly draft sweep. */
public final class Exchange {
    /** Ticks between draft sweeps: hourly. */
    public static final int SWEEP_INTERVAL_TICKS = 72000; // 3600 s × 20

    /** Per-player heart memory, kept in memory; heart counts go into the store via
     *  {@link ExchangeStore#heart}. */
    public static final ExchangeHearts HEARTS = new ExchangeHearts();

    /** Unix seconds. */
    static long now() {
        // Integer division truncates, so 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    /** Adds one play to the listing of {@code cartridgeId}; no-op when the exchange is
     *  disabled or an argument is null. */
    public static void countPlay(MinecraftServer server, String cartridgeId) {
        // Calls with no server or no cartridge id are ignored rather than failing.
        if (server == null || !enabled() || cartridgeId == null) return;
        ExchangeStore.get(server).countPlay(server, cartridgeId);
    }

    /** The exchange's config kill-switch. */
    public static boolean enabled() {
        return NeroArcadeConfig.EXCHANGE_ENABLED.get();
    }

    /** The server the sweep clock belongs to, and ticks since its last sweep. */
    private static MinecraftServer sweptFor;
    private static long ticksSinceSweep;

    private static boolean initialised;

    /** Per-player wipe rules: hearts and listings (exchange), drafts (drafts). */
    public static final NeroArcadeData.StoreEraser EXCHANGE_ERASER = new NeroArcadeData.StoreEraser() {
        public String name() { return "exchange"; }
        public void erase(MinecraftServer server, java.util.UUID player) {
            // Heart memory is forgotten even when no store resolves for this server.
            HEARTS.forget(player);
            var store = ExchangeStore.ACCESS.resolve(server);
            if (store != null) {
                store.eraseListings(player);
            }
        }
        public void backupNow(MinecraftServer server) {
            var store = ExchangeStore.ACCESS.resolve(server);
            if (store != null) {
                store.backup(server);
            }
        }
    };

    public static final NeroArcadeData.StoreEraser DRAFTS_ERASER = new NeroArcadeData.StoreEraser() {
        public String name() { return "drafts"; }
        public void erase(MinecraftServer server, java.util.UUID player) {
            var store = ExchangeStore.ACCESS.resolve(server);
            if (store != null) {
                store.eraseDrafts(player);
            }
        }
        public void backupNow(MinecraftServer server) {
            var store = ExchangeStore.ACCESS.resolve(server);
            if (store != null) {
                store.backup(server);
            }
        }
    };

    private Exchange() {
    }

    /** One-shot hook wiring. */
    public static synchronized void init() {
        // The flag, under the class lock, keeps the erasers and hooks registered once; a second
        // pass would add duplicate stores and run every tick handler twice.
        if (initialised) {
            return;
        }
        initialised = true;
        NeroArcadeData.addStore(EXCHANGE_ERASER);
        NeroArcadeData.addStore(DRAFTS_ERASER);
        // Opting out of credit strips the author name from the player's listings.
        CreditOptIn.onOptOut((server, player) -> ExchangeStore.get(server).stripCredit(server, player));
        ServerHooks.onTick(Exchange::onServerTick);
        // Per-player action state is dropped when they leave, so it does not build up across
        // sessions.
        ServerHooks.onPlayerLeave(player -> ExchangeActions.forget(player.getUUID()));
        ServerHooks.onStopping(server -> {
            // The per-player heart memory is emptied here, so it never lasts beyond one server
            // run.
            HEARTS.clear();
            ExchangeActions.clear();
            // Dropping the server reference on stop means the next server always counts as new in
            // onServerTick and sweeps on its first tick.
            sweptFor = null;
            ticksSinceSweep = 0L;
        });
    }

    /** The exchange's two stores, for per-player data wipes. */
    public static List<NeroArcadeData.StoreEraser> erasers() {
        return List.of(EXCHANGE_ERASER, DRAFTS_ERASER);
    }

    /** Gamemaster-level permission counts as operator for the exchange. */
    static boolean isOp(ServerPlayer player) {
        // Permission level 2, the vanilla gamemaster level, is enough; higher levels pass too.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }

    // ── lifecycle hooks, called by the ServerHooks wiring ───────────────────────────────

    /** Sweeps old drafts hourly; the first tick of a new server run starts with a full
     *  count, so it sweeps right away. */
    static void onServerTick(MinecraftServer server) {
        // Compared by identity, so a fresh server instance in the same JVM restarts the sweep
        // clock rather than carrying over the old count.
        if (sweptFor != server) {
            sweptFor = server;
            // Priming the count to a full interval means the increment below lifts it to 72001, so
            // the first tick of each new server sweeps straight away instead of waiting an hour.
            ticksSinceSweep = SWEEP_INTERVAL_TICKS;
        }
        ticksSinceSweep++;
        if (ticksSinceSweep < SWEEP_INTERVAL_TICKS) {
            return;
        }
        // Restarting from 0, the counter reaches 72000 again after exactly 72000 further ticks, so
        // at 20 ticks per second the next sweep runs an hour later.
        ticksSinceSweep = 0;
        int removed = ExchangeStore.get(server).purgeDrafts(server, now());
        if (removed > 0) {
            NeroArcadeCommon.LOGGER.debug("[NeroArcade] exchange sweep removed {} old draft(s)", removed);
        }
    }

    // ── kiosk actions ────────────────────────────────────────────────────────────────────

    /** Publishes the tray's cartridge (or the main-hand one) after re-validating it and
     *  checking the publish rules; the title passes the player's text filter before the
     *  listing is written. @param menu the open kiosk menu, for the feedback line and for gating */
    static void publish(ServerPlayer player, ExchangeMenu menu) {
        if (!enabled()) {
            reply(player, menu, ExchangePages.Status.deny("neroarcade.exchange.deny.disabled"));
            return;
        }
        ItemStack source = menu.tray().getItem(0);
        if (!source.is(ModItems.CARTRIDGE.get())) {
            // When the tray holds no cartridge, the main-hand item is used, and the null check
            // below catches a main hand with no cartridge either.
            source = player.getMainHandItem(); // main-hand fallback
        }
        StoredCartridge stored = CartridgeItem.storedOf(source);
        if (stored == null) {
            reply(player, menu, ExchangePages.Status.deny("neroarcade.exchange.deny.need_cartridge"));
            return;
        }
        GameDef def;
        ResolvedGame game;
        try {
            def = stored.decode();
            game = CartridgeValidator.validate(def); // re-derive, never trust the item
        } catch (ValidationError e) {
            reply(player, menu, ExchangePages.Status.deny("neroarcade.exchange.deny.unreadable"));
            return;
        }
        java.util.Optional<String> refused = ExchangeRules.publish(true, def.authorUuid(), player.getUUID(), isOp(player));
        if (refused.isPresent()) {
            reply(player, menu, ExchangePages.Status.deny(refused.get()));
            return;
        }
        // A title over the limit is refused here, so the text filter only ever gets titles within
        // TitleRules.MAX_LENGTH.
        if (ExchangeRules.title(def.title()).isPresent()) { // size guard before the text filter sees it
            reply(player, menu, ExchangePages.Status.deny("neroarcade.exchange.deny.title_invalid",
                    Integer.toString(TitleRules.MAX_LENGTH)));
            return;
        }
        reply(player, menu, ExchangePages.Status.pending("neroarcade.exchange.status.checking"));
        MinecraftServer server = player.level().getServer();
        BenchActions.whenFiltered(player.getTextFilter().processStreamMessage(def.title()), server, filtered -> {
            // This runs later, once the filter answers, so the player may be gone or showing
            // another menu by now; nothing is written or sent unless both still hold.
            if (!completes(!player.hasDisconnected(), player.containerMenu == menu)) {
                return; // player left or closed the kiosk meanwhile
            }
            java.util.Optional<String> blocked = ExchangeRules.filter(filtered);
            ExchangePages.Status status = blocked.isPresent()
                    ? ExchangePages.Status.deny(blocked.get())
                    : completePublish(server, player, menu, def, game);
            reply(player, menu, status);
        });
    }

    /** Re-checks the kill-switch, writes the listing and reports the outcome. */
    private static ExchangePages.Status completePublish(MinecraftServer server, ServerPlayer player,
            ExchangeMenu menu, GameDef def, ResolvedGame game) {
        // The filter runs asynchronously, and the kill-switch may have been turned off while it
        // ran, so it is checked again before the write.
        if (!enabled()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.disabled");
        }
        // The author credit goes on the listing only while the author has opted in and is not
        // tombstoned; otherwise the listing is anonymous.
        java.util.UUID author = ExchangeRules.listingAuthor(def.authorUuid());
        // A tombstoned author, or one without opt-in, gets an empty credit even when the cartridge
        // carries one.
        java.util.Optional<String> credit = Tombstones.isTombstone(author) || !CreditOptIn.isOn(server, author)
                ? java.util.Optional.empty() : def.authorCredit();
        ExchangeStore store = ExchangeStore.get(server);
        boolean op = isOp(player);
        // Per-author budget only binds players; ops get no per-author cap.
        int authorCap = op ? 0 : NeroArcadeConfig.LISTINGS_PER_AUTHOR.get();
        ExchangeTable.PublishResult result = store.publish(
                server, def, author, credit, GenreTags.of(game),
                now(), authorCap, op);
        switch (result.status()) {
            case NOT_OWNER:
                return ExchangePages.Status.deny("neroarcade.exchange.deny.replace_not_yours");
            case FULL:
                return ExchangePages.Status.deny("neroarcade.exchange.deny.full",
                        Integer.toString(NeroArcadeConfig.EXCHANGE_MAX_LISTINGS.get()));
            case AUTHOR_FULL:
                return ExchangePages.Status.deny("neroarcade.exchange.deny.author_full",
                        Integer.toString(authorCap));
            case PUBLISHED:
                // Only a brand-new listing bumps the published-count milestone; a replacement
                // leaves the count unchanged.
                ArcadeMilestones.cartridgePublished(store.publishedCount());
                break;
            default: // REPLACED
                break;
        }
        // This runs for both PUBLISHED and REPLACED; the refusal cases have already returned
        // above.
        ArcadeMilestones.firstPublished(server, gateFor(player.getUUID()));
        playAt(menu, "exchange.publish");
        // The view switches before the status is returned, so the page the caller's reply sends is
        // the listings tab.
        menu.view(ExchangePagePayload.TAB_LISTINGS, menu.page()); // back to the listings tab
        return ExchangePages.Status.ok(
                result.status() == ExchangeTable.PublishStatus.REPLACED
                        ? "neroarcade.exchange.ok.replaced" : "neroarcade.exchange.ok.published",
                def.title());
    }

    /** An async completion may touch the player only while they are online and the menu is
     *  still open. */
    static boolean completes(boolean online, boolean menuStillOpen) {
        return online && menuStillOpen;
    }

    /** Key for publish-side milestones: the publishing player. */
    static UUID gateFor(UUID publisher) {
        return publisher;
    }

    /** Removes a listing, subject to the unpublish rules (author or op). */
    static ExchangePages.Status unpublish(ServerPlayer player, int listingId) {
        MinecraftServer server = player.level().getServer();
        ExchangeStore store = ExchangeStore.get(server);
        java.util.Optional<Listing> listing = store.listing(listingId);
        if (!enabled()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.disabled");
        }
        if (listing.isEmpty()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.gone");
        }
        java.util.Optional<String> refused = ExchangeRules.unpublish(true, listing.get().authorUuid(), player.getUUID(), isOp(player));
        if (refused.isPresent()) {
            return ExchangePages.Status.deny(refused.get());
        }
        store.unpublish(server, listingId);
        return ExchangePages.Status.ok("neroarcade.exchange.ok.unpublished", listing.get().title());
    }

    /** Download: one blank in, the cartridge out, coin payment taken, download counted —
     *  gated on a blank in the tray. */
    static ExchangePages.Status download(ServerPlayer player, ExchangeMenu menu, int listingId) {
        if (!enabled()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.disabled");
        }
        MinecraftServer server = player.level().getServer();
        java.util.Optional<Listing> listing = ExchangeStore.get(server).listing(listingId);
        if (listing.isEmpty()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.gone");
        }
        ItemStack tray = menu.tray().getItem(0);
        if (!tray.is(ModItems.BLANK_CARTRIDGE.get())) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.need_blank");
        }
        ItemStack copy;
        try {
            CartridgeValidator.validate(listing.get().gameDef()); // stored gamedefs are re-checked anyway
            copy = CartridgeItem.create(listing.get().gameDef());
        } catch (ValidationError e) { // a stored listing turned suspect: the kiosk never hands out junk
            return ExchangePages.Status.deny("neroarcade.exchange.deny.unreadable");
        }
        // A declined payment stops the download.
        if (!CoinOp.onDownload(server, player.getUUID(), listing.get().authorUuid(), listingId)) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.payment");
        }
        putInTray(player, menu, tray, copy);
        // The download is counted only after the cartridge is in the tray or inventory.
        ExchangeStore.get(server).countDownload(listingId);
        playAt(menu, "cabinet.insert");
        return ExchangePages.Status.ok("neroarcade.exchange.ok.downloaded", listing.get().title());
    }

    /** Heart: +1 per player per listing, never your own, rate-limited. */
    static ExchangePages.Status heart(ServerPlayer player, int listingId) {
        if (!enabled()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.disabled");
        }
        ExchangeStore store = ExchangeStore.get(player.level().getServer());
        java.util.Optional<Listing> listing = store.listing(listingId);
        if (listing.isEmpty()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.gone");
        }
        java.util.Optional<String> refused = ExchangeRules.heart(true, listing.get().authorUuid(), player.getUUID());
        if (refused.isPresent()) {
            return ExchangePages.Status.deny(refused.get());
        }
        return switch (HEARTS.tryHeart(player.getUUID(), listingId, System.currentTimeMillis())) {
            case ALREADY -> ExchangePages.Status.deny("neroarcade.exchange.deny.already_hearted");
            case RATE_LIMITED -> ExchangePages.Status.deny("neroarcade.exchange.deny.heart_rate",
                    Integer.toString(ExchangeHearts.PER_HOUR));
            case OK -> {
                // The store's heart count rises only on OK, so ALREADY and RATE_LIMITED leave it
                // unchanged.
                store.heart(listingId);
                yield ExchangePages.Status.ok("neroarcade.exchange.ok.hearted", listing.get().title());
            }
        };
    }

    /** Fetches one draft back into a blank cartridge. The draft is removed only after the
     *  blank check and validation pass. */
    static ExchangePages.Status fetchDraft(ServerPlayer player, ExchangeMenu menu, int draftIndex) {
        if (!enabled()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.disabled");
        }
        MinecraftServer server = player.level().getServer();
        ExchangeStore store = ExchangeStore.get(server);
        List<Draft> drafts = store.drafts(player.getUUID());
        // The index comes from the request, so anything outside the player's current draft list is
        // refused as gone rather than thrown.
        if (draftIndex < 0 || draftIndex >= drafts.size()) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.gone");
        }
        ItemStack tray = menu.tray().getItem(0);
        if (!tray.is(ModItems.BLANK_CARTRIDGE.get())) {
            return ExchangePages.Status.deny("neroarcade.exchange.deny.need_blank");
        }
        Draft draft = drafts.get(draftIndex);
        ItemStack copy;
        try {
            // Stored gamedefs are re-checked before they are written out.
            CartridgeValidator.validate(draft.gameDef());
            copy = CartridgeItem.create(draft.gameDef());
        } catch (ValidationError e) { // a stored draft turned suspect: never hand out junk
            return ExchangePages.Status.deny("neroarcade.exchange.deny.unreadable");
        }
        // The draft leaves the store first; only then is the blank written.
        if (store.takeDraft(server, player.getUUID(), draftIndex).isEmpty()) {
            // An empty result means the draft was no longer there to take, and the blank is left
            // untouched.
            return ExchangePages.Status.deny("neroarcade.exchange.deny.gone"); // lost a race
        }
        putInTray(player, menu, tray, copy);
        playAt(menu, "cabinet.insert");
        return ExchangePages.Status.ok("neroarcade.exchange.ok.fetched", draft.gameDef().title());
    }

    /** Stack-aware tray write: one count leaves the tray, the cartridge joins it (or goes to
     *  the inventory). Callers verify the stack matches their item first. */
    private static void putInTray(ServerPlayer player, ExchangeMenu menu, ItemStack tray, ItemStack cartridge) {
        // With a single blank, the cartridge replaces the stack in place. With more, one is
        // consumed and the cartridge goes to the player: a stack of 3 leaves 2 in the tray.
        if (tray.getCount() <= 1) {
            menu.tray().setItem(0, cartridge);
        } else {
            tray.shrink(1);
            // shrink changes the stack in place, so the container must be marked changed for the
            // tray to sync and save.
            menu.tray().setChanged();
            ItemGiving.give(player, cartridge);
        }
    }

    /** Plays a kiosk sound at the block for everyone nearby. */
    private static void playAt(ExchangeMenu menu, String event) {
        ArcadeExchangeBlockEntity kiosk = menu.kiosk();
        // With no kiosk block entity, a non-server level or an unregistered sound event, nothing
        // plays and nothing is thrown.
        if (kiosk != null && kiosk.getLevel() instanceof ServerLevel level && ModSounds.get(event) != null) {
            level.playSound(null, kiosk.getBlockPos(), ModSounds.get(event).get(), SoundSource.BLOCKS, 0.8f, 1.0f);
        }
    }

    /** Sets the status line, plays a deny sound for refusals and resends the page. */
    static void reply(ServerPlayer player, ExchangeMenu menu, ExchangePages.Status status) {
        menu.status(status);
        // kind 2: a refusal
        if (status.kind() == ExchangePagePayload.STATUS_DENY && menu.kiosk() != null && menu.kiosk().getLevel() instanceof ServerLevel) {
            playAt(menu, "cabinet.deny");
        }
        sendPage(player, menu);
    }

    /** Sends the current tab's page payload, only while the player still has this menu open. */
    static void sendPage(ServerPlayer player, ExchangeMenu menu) {
        if (player.containerMenu != menu) { // left the kiosk mid-async-work
            return;
        }
        Services.NETWORK.sendToPlayer(player, page(player, menu));
    }

    /** Builds the current tab's page and records the tab and page actually shown. */
    static ExchangePagePayload page(ServerPlayer player, ExchangeMenu menu) {
        MinecraftServer server = player.level().getServer();
        ExchangeStore store = ExchangeStore.get(server);
        int size = NeroArcadeConfig.EXCHANGE_PAGE_SIZE.get();
        int draftCap = NeroArcadeConfig.DRAFTS_PER_PLAYER.get();
        boolean op = isOp(player);
        // tab 1: drafts
        ExchangePagePayload built = menu.tab() == ExchangePagePayload.TAB_DRAFTS
                ? ExchangePages.drafts(store.drafts(player.getUUID()), menu.page(), size, now(),
                        enabled(), op, menu.status(), draftCap)
                : ExchangePages.listings(store.browse(), menu.page(), size, player.getUUID(),
                        HEARTS::hearted, enabled(), op, menu.status(), store.draftsUsed(player.getUUID()), draftCap);
        // The built payload may show a different tab or page from the one asked for; storing those
        // keeps later actions on the menu in step with what the client sees.
        menu.view(built.tab(), built.page());
        return built;
    }
}
