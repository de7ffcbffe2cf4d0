package za.co.weldedor.neroarcade.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.exchange.Draft;
import za.co.weldedor.neroarcade.exchange.ExchangeRules;
import za.co.weldedor.neroarcade.exchange.ExchangeTable;
import za.co.weldedor.neroarcade.exchange.Listing;
import za.co.weldedor.neroarcade.game.CartridgeIds;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.privacy.Tombstones;
import za.co.weldedor.nerolandcore.link.LinkActionHandler;
import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * Performs the link actions NeroArcade registers.
 *
 * <p>Three things every action does before doing its work:
 *
 * <ol>
 *   <li><b>Kill switches</b> — an operator can close this module, import, export or the
 *       Exchange from the link settings.
 *   <li><b>Requester-id dedup</b> ({@link LinkRequestDedup}) — a retried {@code requestId}
 *       returns the recorded result instead of running the action twice.
 *   <li><b>Rate limit</b> ({@link LinkRateLimiter}).
 * </ol>
 *
 * <p>The dedup lookup runs <i>before</i> the rate limit: a client that retries a lost result
 * gets the recorded answer rather than being refused by the limiter.
 *
 * <p>Every failure is a {@link LinkActionResult} code. Nothing here throws into the caller.
 */
final class ArcadeActionHandler implements LinkActionHandler {

    /** Ceiling on a cartridge that crosses the wire, in either direction. */
    static final int MAX_GAME_DEF_BYTES = 12 * 1024;

    /** Ceiling on a {@code requestId}; a longer one is refused before it becomes a map key. */
    static final int MAX_REQUEST_ID = 64;

    /** The pending-title outcome, and the one result {@link LinkRequestDedup} must not keep. */
    static final String TITLE_PENDING = "title pending review; try again";

    private final ArcadeLinkContext ctx;
    private final LinkRequestDedup dedup;
    private final LinkRateLimiter limiter;

    ArcadeActionHandler(ArcadeLinkContext ctx, LinkRequestDedup dedup, LinkRateLimiter limiter) {
        this.ctx = ctx;
        this.dedup = dedup;
        this.limiter = limiter;
    }

    @Override public String moduleId() { return "neroarcade"; }

    @Override public List<String> actionIds() { return NeroArcadeLinkModule.ACTIONS; }

    @Override
    public boolean allowOffline(String actionId) {
        // No action runs while the player is offline.
        return false;
    }

    @Override
    public LinkActionResult execute(UUID playerId, String actionId, JsonObject params) {
        try {
            return run(playerId, actionId, params);
        } catch (RuntimeException | LinkageError e) {
            // The throwable's class and nothing else is logged.
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] link action {} failed ({}).",
                actionId != null && NeroArcadeLinkModule.ACTIONS.contains(actionId)
                    ? actionId : "?",
                e.getClass().getName());
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL,
                "Something went wrong; nothing was changed.");
        }
    }

    // ---- dispatch ----------------------------------------------------------------------

    private LinkActionResult run(@Nullable UUID player, @Nullable String actionId,
                                 @Nullable JsonObject params) {
        if (player == null || actionId == null || !NeroArcadeLinkModule.ACTIONS.contains(actionId)) {
            return validation("Unknown action.");
        }

        LinkSettings s = ctx.settings();
        if (!s.moduleEnabled())
            return disabled("NeroArcade's companion-app module is switched off on this server.");

        boolean export = "export_cartridge".equals(actionId);
        if (export ? !s.exportEnabled() : !s.importEnabled())
            return disabled(export
                ? "Exporting cartridges from the app is switched off on this server."
                : "Importing cartridges from the app is switched off on this server.");
        if (!s.exchangeEnabled())
            return disabled("The Arcade Exchange is switched off on this server.");

        // The length bound is checked before it is used as a map key; an absent one is "no
        // key", not an error.
        JsonElement rawId = params == null ? null : params.get("requestId");
        String requestId = null;
        if (rawId != null && !rawId.isJsonNull()) {
            if (!rawId.isJsonPrimitive() || rawId.getAsString().length() > MAX_REQUEST_ID)
                return validation("Bad request id.");
            requestId = rawId.getAsString();
        }
        long now = ctx.nowMillis();

        // Retry first, limit second.
        LinkActionResult replay = dedup.lookup(player, actionId, requestId, now);
        if (replay != null) return replay;

        long wait = limiter.tryAcquire(player, actionId, now);
        if (wait > 0L) {
            long seconds = Math.max(1L, (wait + 999L) / 1000L);
            return validation("rate limited, retry in " + seconds + "s");
        }

        LinkActionResult result = export
            ? export(player, params)
            : importCartridge(player, params, now);

        // A pending outcome is not an answer. If it were stored under this requestId, the
        // retry would be told "pending" again and never learn the real result.
        if (!result.ok() && TITLE_PENDING.equals(result.message())) return result;

        dedup.remember(player, actionId, requestId, result, now);
        return result;
    }

    // ---- export_cartridge --------------------------------------------------------------

    private LinkActionResult export(UUID player, @Nullable JsonObject params) {
        String id = string(params, "id");
        if (id == null || !CartridgeIds.isValid(id)) return validation("bad cartridge");

        // A draft is yours by construction. Everything else must be listed.
        GameDef def = null;
        Optional<String> credit = Optional.empty();

        Optional<Draft> draft = ctx.draft(player, id);
        if (draft.isPresent()) {
            def = draft.get().gameDef();
            credit = def.authorCredit();
        }
        if (def == null) {
            Optional<Listing> l = ctx.listingByCartridgeId(id);
            if (l.isPresent()) {
                def = l.get().gameDef();
                credit = l.get().credit();
            }
        }
        if (def == null) return LinkActionResult.error(LinkActionResult.Error.NOT_OWNER,
            "not published and not yours");

        JsonObject gameDef = exportJson(def, credit, player);

        int bytes = gameDef.toString().getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_GAME_DEF_BYTES)
            return LinkActionResult.error(LinkActionResult.Error.INTERNAL,
                "cartridge too large to export");

        JsonObject state = new JsonObject();
        state.addProperty("id", def.id());
        state.addProperty("lineageRoot", def.lineageRoot());
        state.addProperty("title", ArcadePushCopy.safeTitle(def.title()));
        state.addProperty("revision", def.revision());
        state.addProperty("bytes", bytes);
        state.add("gameDef", gameDef);
        return LinkActionResult.ok(state);
    }

    /**
     * The cartridge JSON for the wire — the app edits it and brings it back to
     * {@link #importCartridge}.
     *
     * <p>It never carries the {@code author} name, and it carries the author's UUID only when
     * that is the requester; anyone else's is replaced by the erased-author sentinel.
     */
    static JsonObject exportJson(GameDef def, Optional<String> credit, UUID requester) {
        GameDef shown = new GameDef(def.schemaVersion(), def.id(), def.title(),
            Optional.empty(), credit, def.lineage(), def.seed(), def.slots(),
            def.createdAt(), def.revision());

        JsonObject json = GameDef.CODEC
            .encodeStart(JsonOps.INSTANCE, shown)
            .getOrThrow()
            .getAsJsonObject();

        json.remove("author");

        boolean own = def.authorUuid().filter(requester::equals).isPresent();
        json.addProperty("authorUuid", own ? requester.toString() : Tombstones.ERASED_AUTHOR.toString());
        return json;
    }

    // ---- import_cartridge --------------------------------------------------------------

    private LinkActionResult importCartridge(UUID player, @Nullable JsonObject params, long now) {
        JsonElement raw = params == null ? null : params.get("gameDef");
        if (raw == null || !raw.isJsonObject()) return validation("no cartridge");

        JsonObject json = raw.getAsJsonObject().deepCopy();

        // Author fields are the server's to set, never the payload's, in either spelling.
        json.remove("author");
        json.remove("authorUuid");
        json.remove("author_credit");
        json.remove("authorCredit");

        // A missing or invalid id is replaced by a freshly minted one.
        JsonElement idElement = json.get("id");
        boolean minted = false;
        if (idElement == null || !idElement.isJsonPrimitive()
                || !CartridgeIds.isValid(idElement.getAsString())) {
            json.addProperty("id", ctx.mintId());
            minted = true;
        }

        GameDef decoded;
        try {
            decoded = CartridgeValidator.decodeJson(json.toString(), MAX_GAME_DEF_BYTES);
        } catch (ValidationError e) {
            return validation("cartridge refused: " + e.code.name().toLowerCase(java.util.Locale.ROOT));
        }
        if (ExchangeRules.title(decoded.title()).isPresent()) return validation("title not allowed");

        // The import is the owner's. A cartridge they did not author here becomes a remix:
        // a fresh id, with the old one added to its lineage. Authorship comes from our own
        // tables, never from the payload.
        List<String> lineage = decoded.lineage();
        String id = decoded.id();
        if (!minted && !authoredHere(player, id)) {
            lineage = CartridgeIds.remixLineage(lineage, id);
            id = ctx.mintId();
        }

        GameDef def = new GameDef(decoded.schemaVersion(), id, decoded.title(),
                Optional.of(player), Optional.empty(), lineage, decoded.seed(),
                decoded.slots(), now / 1000L, decoded.revision());

        try {
            CartridgeValidator.validate(def);
        } catch (ValidationError e) {
            return validation("cartridge refused: " + e.code.name().toLowerCase(java.util.Locale.ROOT));
        }

        // Unfiltered titles never persist: a pending filter means "ask again", not "save it".
        CompletableFuture<Boolean> filter = ctx.titleAllowed(player, def.title());
        if (!filter.isDone()) return validation(TITLE_PENDING);
        if (filter.isCompletedExceptionally() || !Boolean.TRUE.equals(filter.join())) {
            // Deliberately the same words as a local title refusal, so the client cannot tell
            // which check fired.
            return validation("title not allowed");
        }

        ExchangeTable.DraftStatus status = ctx.addDraft(player, def);
        if (status == ExchangeTable.DraftStatus.FULL) return validation("drafts full");

        JsonObject state = new JsonObject();
        state.addProperty("draftId", def.id());
        state.addProperty("lineageRoot", def.lineageRoot());
        state.addProperty("title", ArcadePushCopy.safeTitle(def.title()));
        state.addProperty("draftsUsed", ctx.drafts(player).size());
        state.addProperty("draftsMax", ctx.settings().draftsMax());
        return LinkActionResult.ok(state);
    }

    /**
     * True when {@code player} authored {@code cartridgeId} — a draft of theirs, or their own
     * published cartridge. Identity comes from our own tables, never from the payload.
     */
    private boolean authoredHere(UUID player, String cartridgeId) {
        return ctx.draft(player, cartridgeId).isPresent()
            || ctx.listingByCartridgeId(cartridgeId)
                .filter(l -> l.authorUuid().equals(player)).isPresent();
    }

    // ---- helpers -----------------------------------------------------------------------

    private static @Nullable String string(@Nullable JsonObject params, String key) {
        if (params == null) return null;
        JsonElement el = params.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return null;

        // A cap, not a format check: a hostile caller must not be able to spend our heap on
        // an argument.
        String value = el.getAsString();
        return value.length() > MAX_REQUEST_ID ? null : value;
    }

    private static LinkActionResult validation(String message) {
        return LinkActionResult.error(LinkActionResult.Error.VALIDATION, message);
    }

    private static LinkActionResult disabled(String message) {
        return LinkActionResult.error(LinkActionResult.Error.ACTION_DISABLED, message);
    }
}
