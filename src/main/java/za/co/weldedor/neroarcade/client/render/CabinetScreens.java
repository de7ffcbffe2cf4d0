package za.co.weldedor.neroarcade.client.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.bench.GameBenchBlockEntity;
import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.CabinetStatus;
import za.co.weldedor.neroarcade.bus.MarqueeScreenBlockEntity;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.cabinet.BusRole;
import za.co.weldedor.neroarcade.cabinet.CabinetClientInfo;
import za.co.weldedor.neroarcade.cabinet.HotSeat;
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.bench.BenchPreview;
import za.co.weldedor.neroarcade.client.board.ClientBoards;
import za.co.weldedor.neroarcade.client.match.ClientMatch;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.client.screen.AttractPlayer;
import za.co.weldedor.neroarcade.client.screen.EntityPositions;
import za.co.weldedor.neroarcade.client.screen.ScreenRenderer;
import za.co.weldedor.neroarcade.client.screen.ScreenStatus;
import za.co.weldedor.neroarcade.client.screen.SpriteMap;
import za.co.weldedor.neroarcade.client.screen.ThemePalettes;
import za.co.weldedor.neroarcade.exchange.ArcadeExchangeBlockEntity;
import za.co.weldedor.neroarcade.exchange.KioskBoard;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntime;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Client-side painting of the cabinet, marquee, score strip, bench and kiosk screens
 * into a small pool of dynamic textures, handed out by least-recently-used slot.
 */
public final class CabinetScreens {

    /** Hands out the texture slots, keyed by screen. */
    private static final TextureLru LRU = new TextureLru(TextureLru.DEFAULT_CAP);

    /**
     * Indexed by the slot the LRU hands out, and filled lazily on a slot's first use.
     */
    private static final ScreenTexture[] TEXTURES = new ScreenTexture[TextureLru.DEFAULT_CAP];
    /**
     * The tick each slot was last painted, so several frames rendered within one tick paint it
     * only once.
     */
    private static final long[] DRAWN_AT = new long[TextureLru.DEFAULT_CAP];
    /** The screen key each texture was last painted for. */
    private static final long[] DRAWN_FOR = new long[TextureLru.DEFAULT_CAP];
    /** Resolution is memoised against the cartridge info that was read, per cabinet. */
    private static final Map<Long, GameCache> GAMES = new HashMap<>();

    /**
     * The last host each node showed, keyed by node position, so an abandoned result
     * can still be found once the node no longer reports its host.
     */
    private static final Map<Long, Long> LAST_HOST = new HashMap<>();

    /** How long an abandoned result holds the panel before giving up to the idle screen. */
    public static final int ABANDONED_TICKS = 100;

    /**
     * Shared by every screen and built lazily; clear() drops it so the next paint builds it anew.
     */
    @Nullable
    private static ScreenRenderer renderer;

    /** Mixed into a bench's position so its screen key differs from a cabinet's. */
    private static final long BENCH_KEY = 0x0BE7000000000000L;
    /** Mixed into a kiosk's position so its screen key differs from a cabinet's. */
    private static final long KIOSK_KEY = 0x0C51000000000000L;
    /**
     * The bench preview repaints only on ticks where now is a multiple of 3.
     */
    public static final int BENCH_REPAINT_TICKS = 3;

    private CabinetScreens() {}

    /** The cartridge a cabinet is showing, parsed once per change of its client info. */
    @Nullable
    public static ResolvedGame gameOf(ArcadeCabinetBlockEntity be) {
        return cache(be).game();
    }

    /**
     * Paints the cabinet's screen for this frame, at most once per tick.
     *
     * @return the dynamic texture to sample, or null when there is nothing to show yet
     */
    @Nullable
    public static Identifier prepare(ArcadeCabinetBlockEntity be, long now) {
        // getValue throws for a property the state lacks, so a state without STATUS shows nothing.
        BlockState state = be.getBlockState();
        if (!state.hasProperty(ArcadeBlockProperties.STATUS)) {
            return null;
        }
        CabinetStatus status = state.getValue(ArcadeBlockProperties.STATUS);
        boolean cartridge = state.getValue(ArcadeBlockProperties.CARTRIDGE);
        // Keyed by this cabinet's own position even when it shows its host's game, so a node and
        // its host get separate slots.
        long key = be.getBlockPos().asLong();
        ArcadeCabinetBlockEntity shows = shownCabinet(be);
        GameCache game = cache(shows);
        return draw(key, now, game.map().theme(), r -> draw(r, be, shows, status, cartridge, game, (int) now));
    }

    /**
     * The cabinet whose game a screen shows: a node's host while it is loaded, otherwise
     * the cabinet itself. The host is remembered for {@link #drawAbandoned}.
     */
    static ArcadeCabinetBlockEntity shownCabinet(ArcadeCabinetBlockEntity be) {
        BlockPos host =
                be.clientRole() == BusRole.NODE ? be.clientDisplayOf() : null;
        // An unloaded host, or a block there that is not a cabinet, falls back to the cabinet
        // itself.
        if (host != null && be.getLevel() != null && be.getLevel().isLoaded(host)
                && be.getLevel().getBlockEntity(host) instanceof ArcadeCabinetBlockEntity h) {
            // Recorded only while the host resolves, so the entry outlives the node losing its
            // host.
            LAST_HOST.put(be.getBlockPos().asLong(), host.asLong());
            return h;
        }
        return be;
    }

    /** Paints a screen texture, at most once per tick. */
    @Nullable
    private static Identifier draw(long key, long now, ThemePalettes.Theme theme, Consumer<ScreenRenderer> painter) {
        return draw(key, now, theme, painter, 1);
    }

    /**
     * Repaints at most once every {@code every} ticks, and at once when the slot last
     * showed another screen or its texture is not ready.
     */
    @Nullable
    private static Identifier draw(long key, long now, ThemePalettes.Theme theme, Consumer<ScreenRenderer> painter, int every) {
        // A negative slot means none could be handed out; the screen is skipped this frame.
        int slot = LRU.acquire(key, now);
        if (slot < 0) {
            return null;
        }
        ScreenTexture texture = TEXTURES[slot];
        if (texture == null) {
            // The texture id follows the slot index, so screens that take turns in one slot share
            // one id.
            texture = new ScreenTexture(Identifier.fromNamespaceAndPath(
                    "neroarcade", "dynamic/cabinet_screen_" + slot));
            TEXTURES[slot] = texture;
        }
        // With every = 3, now 9 is due and now 10 is not; an every of 1 or less is due on any new
        // tick.
        boolean due = DRAWN_AT[slot] != now && (every <= 1 || Math.floorMod(now, every) == 0);
        // A slot that last showed another key, or whose texture is not ready, is repainted at
        // once, so it never shows the previous screen's pixels.
        if (due || DRAWN_FOR[slot] != key || !texture.ready()) {
            DRAWN_AT[slot] = now;
            DRAWN_FOR[slot] = key;
            // The renderer is shared, so painting and uploading must both finish before the next
            // screen paints.
            ScreenRenderer r = renderer(theme);
            painter.accept(r);
            texture.upload(r, theme, ArcadeClientConfig.scanlines());
        }
        return texture.ready() ? texture.id() : null;
    }

    /** Bench previews, keyed by bench position. */
    private static final Map<Long, Holo> HOLOS = new HashMap<>();

    /**
     * The strip and the full marquee screen both sit at the marquee's position; this tag gives the
     * strip a key of its own.
     */
    private static final long STRIP_KEY = 0x5A17000000000000L;

    /**
     * A bench's game running as a preview. Cached per bench; a changed game replaces
     * it, which restarts the preview.
     */
    private static final class Holo {
        /**
         * Compared by equals; any unequal definition replaces the whole preview.
         */
        final GameDef def;
        final BenchPreview preview = new BenchPreview();
        long lastUsed;

        Holo(GameDef def) {
            this.def = def;
            // resolve may return null when the definition does not validate.
            preview.setGame(resolve(def));
        }
    }

    /**
     * Null when the bench has no preview definition, or before the preview has a state to draw.
     */
    @Nullable
    public static Identifier prepareBench(GameBenchBlockEntity bench, long now) {
        GameDef def = bench.clientPreview();
        if (def == null) {
            return null;
        }
        long key = bench.getBlockPos().asLong();
        Holo holo = HOLOS.get(key);
        if (holo == null || !holo.def.equals(def)) {
            holo = new Holo(def);
            HOLOS.put(key, holo);
        }
        // Read by tick(), which drops a preview after 40 ticks without a draw.
        holo.lastUsed = now;
        MatchState state = holo.preview.state();
        if (state == null) {
            return null;
        }
        SpriteMap map = holo.preview.spriteMap();
        return draw(key ^ BENCH_KEY, now, map.theme(),
                r -> r.drawMatch(state, map, EntityPositions.AUTHORITATIVE, (int) now), BENCH_REPAINT_TICKS);
    }

    /**
     * The kiosk listing is always painted in the NEON_VOID theme and repaints every 10 ticks.
     */
    @Nullable
    public static Identifier prepareKiosk(ArcadeExchangeBlockEntity kiosk, long now) {
        return draw(kiosk.getBlockPos().asLong() ^ KIOSK_KEY, now, ThemePalettes.Theme.NEON_VOID, r -> {
            List<ClientBoards.Line> rows = new ArrayList<>();
            for (KioskBoard.Line line : kiosk.clientBoard()) {
                rows.add(new ClientBoards.Line(line.title(), Integer.toString(line.hearts())));
            }
            r.drawListings(rows, (int) now);
        }, 10);
    }

    /**
     * The match the marquee should show: its host's mirrored match while it is counting
     * down, playing or showing results; otherwise null.
     */
    @Nullable
    public static ClientMatch marqueeMatch(MarqueeScreenBlockEntity marquee) {
        BlockPos host = marquee.clientDisplayOf();
        if (host == null) {
            return null;
        }
        ClientMatch match = ClientMatches.get(host);
        // A match with no state yet counts as no match.
        if (match == null || match.latest() == null) {
            return null;
        }
        BusPhase phase = match.busPhase();
        return (phase == BusPhase.COUNTDOWN || phase == BusPhase.PLAYING
                || phase == BusPhase.RESULTS) ? match : null;
    }

    /**
     * The marquee's full screen: the host's screen while a match or a demo replay is
     * running, otherwise the game's top ten.
     */
    @Nullable
    public static Identifier prepareMarquee(MarqueeScreenBlockEntity marquee, long now) {
        BlockPos host = marquee.clientDisplayOf();
        if (host == null || marquee.getLevel() == null
                || !marquee.getLevel().isLoaded(host)
                || !(marquee.getLevel().getBlockEntity(host) instanceof ArcadeCabinetBlockEntity hostBe)) {
            return null;
        }
        if (marqueeMatch(marquee) != null) {
            // The host's own key is used, so the marquee and the host cabinet share one texture,
            // painted at most once per tick.
            return prepare(hostBe, now);
        }
        GameCache game = cache(hostBe);
        // With no live match, the host's screen still shows while its attract replay
        // is playing a match.
        AttractPlayer demo = replayOf(game);
        if (demo != null && demo.showsMatch()) {
            return prepare(hostBe, now);
        }
        // A cartridge without a definition looks up the board under the empty key.
        String boardKey = game.info().def().map(GameDef::id).orElse("");
        List<ClientBoards.Line> rows = ClientBoards.lines(ClientBoards.get(boardKey));
        return draw(marquee.getBlockPos().asLong(), now, game.map().theme(),
                r -> r.drawBoard("TOP 10", rows, (int) now));
    }

    /**
     * The score strip: mode, clock and scores. A live match takes precedence; otherwise
     * the strip mirrors the host's attract replay while it is showing a match.
     */
    @Nullable
    public static Identifier prepareStrip(MarqueeScreenBlockEntity marquee, long now) {
        ClientMatch match = marqueeMatch(marquee);
        if (match == null || match.latest() == null) {
            return prepareDemoStrip(marquee, now);
        }
        MatchState state = match.latest();
        ResolvedGame game = match.game();
        String mode = modeWord(game);
        // A timer of zero or less leaves the clock blank.
        String timer = state.timerTicks() <= 0 ? "" : clock(state.timerTicks());
        // At most four seats' scores fit on the strip; extra seats are left off.
        int[] scores = new int[Math.min(4, state.seatCount())];
        for (int s = 0; s < scores.length; s++) {
            scores[s] = state.score(s);
        }
        ThemePalettes.Theme theme = match.spriteMap().theme();
        return draw(marquee.getBlockPos().asLong() ^ STRIP_KEY, now, theme,
                r -> r.drawScoreStrip(mode, timer, scores, -1));
    }

    /** The strip's demo mirror of the host's attract replay. */
    @Nullable
    private static Identifier prepareDemoStrip(MarqueeScreenBlockEntity marquee, long now) {
        BlockPos host = marquee.clientDisplayOf();
        if (host == null || marquee.getLevel() == null
                || !marquee.getLevel().isLoaded(host)
                || !(marquee.getLevel().getBlockEntity(host) instanceof ArcadeCabinetBlockEntity hostBe)) {
            return null;
        }
        GameCache game = cache(hostBe);
        AttractPlayer demo = replayOf(game);
        // With neither a live match nor a replay showing a match, the strip shows nothing.
        if (demo == null || !demo.showsMatch()) {
            return null;
        }
        MatchState state = demo.state();
        String timer = state.timerTicks() <= 0 ? "" : clock(state.timerTicks());
        int[] scores = new int[Math.min(4, state.seatCount())];
        for (int s = 0; s < scores.length; s++) {
            scores[s] = state.score(s);
        }
        String mode = modeWord(game.game());
        return draw(marquee.getBlockPos().asLong() ^ STRIP_KEY, now, game.map().theme(),
                r -> r.drawScoreStrip(mode, timer, scores, -1));
    }

    /** The strip's mode word: SOLO, TURN for hot seat, COOP when lives are shared, else VS. */
    static String modeWord(@Nullable ResolvedGame game) {
        // A game that did not resolve also reads SOLO.
        if (game == null || game.seats() <= 1) {
            return "SOLO";
        }
        if (HotSeat.is(game)) {
            return "TURN";
        }
        return game.multiplayer().sharesLives(game.multiplayerProps()) ? "COOP" : "VS";
    }

    /** Ticks as m:ss, rounded up to whole seconds. */
    static String clock(int ticks) {
        // Rounds up: 21 ticks is 2 seconds, "0:02"; 1200 ticks is "1:00". A negative count reads
        // "0:00".
        int seconds = Math.max(0, (ticks + 19) / 20);
        // Seconds under ten are zero-padded: 65 seconds reads "1:05".
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /** The one shared renderer, switched to the sheets of the given theme. */
    static ScreenRenderer renderer(ThemePalettes.Theme theme) {
        // The theme follows the cartridge, so the renderer swaps sheets rather than
        // being rebuilt.
        ScreenRenderer r = renderer;
        // Only a change of theme swaps the sheets; repeated calls with one theme leave the
        // renderer as it is.
        if (r == null) {
            r = new ScreenRenderer(ScreenAssets.sheets(theme), ScreenAssets.font());
            renderer = r;
        } else if (r.sheets().theme() != theme) {
            r.use(ScreenAssets.sheets(theme), ScreenAssets.font());
        }
        return r;
    }

    /**
     * Bus role wins over the cartridge test, which wins over the block's status.
     */
    private static void draw(
            ScreenRenderer r,
            ArcadeCabinetBlockEntity be,
            ArcadeCabinetBlockEntity shows,
            CabinetStatus status,
            boolean cartridge,
            GameCache game,
            int ticks) {
        // This is the painted cabinet's own role, not the role of the host it may be showing.
        BusRole role = be.clientRole();
        switch (role) {
            case CONFLICT -> {
                r.drawStatus(ScreenStatus.LINKED_CONFLICT, "", ticks);
                return;
            }
            case FULL -> {
                r.drawStatus(ScreenStatus.BUS_FULL, "", ticks);
                return;
            }
            // Checked before the empty-cartridge test below.
            case NODE_NO_HOST -> {
                if (!drawAbandoned(r, be, ticks)) {
                    r.drawStatus(ScreenStatus.LINKED_WAITING, "", ticks);
                }
                return;
            }
            default -> {
            }
        }
        // A cabinet showing its host is never empty, whatever its own slot holds.
        boolean node = shows != be;
        if (!cartridge && !node) {
            // A node with an empty cartridge slot is a bus waiting for its host, not a
            // cabinet with nothing in it.
            if (role == BusRole.NODE || !drawAbandoned(r, be, ticks)) {
                // Only a cabinet that is not a node tries the abandoned result before
                // NO_CARTRIDGE.
                r.drawStatus(role == BusRole.NODE ? ScreenStatus.LINKED_WAITING : ScreenStatus.NO_CARTRIDGE, "", ticks);
            }
            return;
        }
        switch (status) {
            // The reason text comes from the shown game's validation error code.
            case LOCKED -> r.drawStatus(ScreenStatus.UNREADABLE, reason(game.info().errorCode()), ticks);
            case NO_POWER -> r.drawStatus(ScreenStatus.NO_POWER, "", ticks);
            case LINKED -> {
                if (!drawAbandoned(r, be, ticks)) {
                    r.drawStatus(ScreenStatus.LINKED_WAITING, "", ticks);
                }
            }
            case PLAYING -> {
                // The match is mirrored under the cabinet being shown; until its first
                // state arrives, the attract screen stands in.
                ClientMatch match = ClientMatches.get(shows.getBlockPos());
                if (match == null || match.latest() == null) {
                    drawAttract(r, game, ticks);
                } else {
                    drawMatch(r, match, ticks);
                }
            }
            // Every other status shows the idle screen.
            default -> drawAttract(r, game, ticks);
        }
    }

    /** The idle screen: the attract replay's current page, or the still arena without one. */
    private static void drawAttract(ScreenRenderer r, GameCache game, int ticks) {
        // Null whenever the shown game did not resolve.
        AttractPlayer player = replayOf(game);
        if (player == null) {
            // No replay: the still arena with the title and high scores.
            r.drawAttract(game.info().title(), game.arena(), game.map(), ticks, scores(game));
            return;
        }
        switch (player.phase()) {
            // The title and scores pages pass a null arena and animate from the time spent in
            // their phase.
            case TITLE -> r.drawAttract(game.info().title(), null, game.map(), player.ticksInPhase(), scores(game));
            case PLAY -> r.drawMatch(player.state(), game.map(), EntityPositions.AUTHORITATIVE, ticks);
            case HOLD -> {
                r.drawMatch(player.state(), game.map(), EntityPositions.AUTHORITATIVE, ticks);
                r.drawBanner("GAME OVER", "", 15);
            }
            case SCORES -> r.drawAttract(game.info().title(), null, game.map(), 100 + player.ticksInPhase(), scores(game));
            default -> {
            }
        }
    }

    /**
     * The attract replay for the shown game, keyed by game id; null while the game does
     * not resolve.
     */
    @Nullable
    private static AttractPlayer replayOf(GameCache game) {
        // A game that did not resolve has no replay, even if its definition has an id.
        if (game.game() == null) {
            return null;
        }
        return AttractReplays.player(game.info().def().map(GameDef::id).orElse(""), ClientMatches.now());
    }

    /** The high-score lines for the shown game, looked up by def id. */
    private static List<ClientBoards.Line> scores(GameCache game) {
        String boardKey = game.info().def().map(GameDef::id).orElse("");
        return ClientBoards.lines(ClientBoards.get(boardKey));
    }

    /**
     * Keeps an abandoned result on a node's screen for {@link #ABANDONED_TICKS} after
     * the match at its last known host ended that way.
     *
     * @return whether the result was drawn
     */
    private static boolean drawAbandoned(ScreenRenderer r, ArcadeCabinetBlockEntity be, int ticks) {
        // Only hosts remembered by shownCabinet can be found here.
        Long host = LAST_HOST.get(be.getBlockPos().asLong());
        if (host == null) {
            return false;
        }
        // Looked up by the remembered host, where the match was mirrored.
        ClientMatch match = ClientMatches.get(BlockPos.of(host));
        MatchPhasePayload phase = match == null ? null : match.phase();
        // Shown only while the phase is RESULTS with an ABANDONED outcome, for up to 100 ticks:
        // entered at 1000, it still shows at 1100 and not at 1101.
        if (match == null || phase == null
                || phase.phase() != BusPhase.RESULTS
                || phase.outcome() != MatchResult.Outcome.ABANDONED.ordinal()
                || ClientMatches.now() - match.phaseSince() > ABANDONED_TICKS
                || match.latest() == null) {
            return false;
        }
        drawMatch(r, match, ticks);
        return true;
    }

    /**
     * Draws a mirrored match, with the countdown, the result banner or the no-power
     * banner over it as its phase calls for.
     */
    public static void drawMatch(ScreenRenderer r, ClientMatch match, int ticks) {
        // With no state yet there is nothing to draw, banners included.
        MatchState state = match.latest();
        if (state == null) {
            return;
        }
        r.drawMatch(state, match.spriteMap(),
                match.positions(ClientMatches.now() << 8), ticks);
        MatchPhasePayload phase = match.phase();
        if (phase == null) {
            return;
        }
        if (phase.phase() == BusPhase.COUNTDOWN) {
            // The countdown never reads below 1.
            r.drawCountdown(Math.max(1, phase.ticksLeftInPhase()));
        } else if (phase.phase() == BusPhase.RESULTS) {
            r.drawBanner(outcomeWord(phase.outcome()),
                    "SCORE " + score(phase, state, match.mySeat()),
                    phase.outcome() == MatchResult.Outcome.WIN.ordinal()
                            ? 11
                            : 15);
        } else if (phase.paused() && ticks / 20 % 2 == 0) {
            // Paused: NO POWER flashes every other second.
            r.drawBanner("NO POWER", "", 15);
        }
    }

    /**
     * The score a RESULTS panel quotes for the watched seat: from the results payload,
     * else from the match state, else 0.
     */
    private static int score(MatchPhasePayload phase, MatchState state, int seat) {
        // A negative seat reads as seat 0.
        int s = Math.max(0, seat);
        int[] scores = phase.scores();
        // A payload carrying fewer scores than the seat needs falls back to the match state.
        if (s < scores.length) {
            return scores[s];
        }
        return s < state.seatCount() ? state.score(s) : 0;
    }

    /** Win/lose/draw line, ordinal-checked so an unknown outcome byte degrades instead of crashing. */
    static String outcomeWord(int outcome) {
        // Outcomes travel as ordinals, so reordering MatchResult.Outcome changes which word each
        // value maps to.
        if (outcome == MatchResult.Outcome.WIN.ordinal()) {
            return "YOU WIN";
        }
        if (outcome == MatchResult.Outcome.DRAW.ordinal()) {
            return "DRAW";
        }
        if (outcome == MatchResult.Outcome.ABANDONED.ordinal()) {
            return "ABANDONED";
        }
        return "GAME OVER";
    }

    /** Short screen wording for a validation error code; an unknown code reads DAMAGED. */
    public static String reason(String errorCode) {
        // valueOf throws IllegalArgumentException for a name it does not know, which reads
        // DAMAGED.
        try {
            // There is no default branch, so a new Code constant fails to compile until it gets a
            // case here.
            return switch (ValidationError.Code.valueOf(errorCode)) {
                case TOO_LARGE -> "TOO LARGE";
                case NEWER_SCHEMA -> "NEWER MOD";
                case MALFORMED -> "DAMAGED";
                case BAD_TITLE -> "BAD TITLE";
                case BAD_ID -> "BAD ID";
                case BAD_LINEAGE -> "BAD HISTORY";
                case BAD_CREDIT -> "BAD CREDIT";
                case UNKNOWN_SLOT -> "UNKNOWN SLOT";
                case STACK_OVERFLOW -> "TOO MANY CHIPS";
                case UNKNOWN_MODULE -> "MISSING CHIP";
                case WRONG_SLOT -> "WRONG SLOT";
                case BAD_PROPERTY -> "BAD SETTING";
                case OVER_BUDGET -> "TOO BIG HERE";
            };
        } catch (IllegalArgumentException e) {
            return "DAMAGED";
        }
    }

    /**
     * Keyed by cabinet position; rebuilt whenever the client info stops being equal to the cached
     * one.
     */
    private static GameCache cache(ArcadeCabinetBlockEntity be) {
        long key = be.getBlockPos().asLong();
        CabinetClientInfo info = be.clientInfo();
        GameCache cached = GAMES.get(key);
        if (cached != null && cached.info().equals(info)) {
            return cached;
        }
        ResolvedGame game = null;
        MatchState arena = null;
        // An unreadable cartridge, or one without a definition, caches a null game and a null
        // arena.
        if (info.readable() && info.def().isPresent()) {
            // The client resolves its own copy of the cartridge.
            game = resolve(info.def().get());
            arena = game == null ? null : attractArena(game);
        }
        GameCache fresh = new GameCache(info, game, arena, SpriteMap.of(game));
        GAMES.put(key, fresh);
        // The game may have changed: let any match mirrored here pick it up.
        ClientMatches.refreshGame(be.getBlockPos());
        return fresh;
    }

    /** Validates the definition; null when it is rejected or validation fails. */
    @Nullable
    static ResolvedGame resolve(GameDef def) {
        // Any runtime failure during validation is treated as a rejection.
        try {
            return CartridgeValidator.validate(def);
        } catch (ValidationError | RuntimeException e) {
            return null;
        }
    }

    /**
     * The still world the idle screen shows: a match freshly started with a fixed seed
     * and never advanced, or null if it cannot be started.
     */
    @Nullable
    static MatchState attractArena(ResolvedGame game) {
        try {
            ArcadeRuntime rt =
                    new ArcadeRuntime(
                            game, ArcadeRuntime.newState(game, game.seats()), null);
            // A fixed seed, so every rebuild shows the same arena.
            rt.start(0x5EEDL);
            return rt.state();
        } catch (RuntimeException e) {
            // A blank idle field is a cosmetic miss; a render crash is not.
            return null;
        }
    }

    /**
     * Called from the client tick: advances the replays and bench previews, drops unused
     * previews and idle texture slots, and clears the caches once they grow large.
     */
    public static void tick(long now) {
        AttractReplays.tick(now);
        // A bench preview not drawn for two seconds is dropped.
        HOLOS.values().removeIf(h -> now - h.lastUsed > 40);
        // Previews advance here, once per tick, not per rendered frame.
        for (Holo holo : HOLOS.values()) {
            // Dropped previews are removed before this loop, so they are not advanced.
            holo.preview.advance(1);
        }
        // Idle slots have their textures invalidated but kept, so draw re-uploads them when the
        // slot is handed out again.
        LRU.releaseIdle(now, TextureLru.IDLE_TICKS, slot -> {
            if (TEXTURES[slot] != null) {
                TEXTURES[slot].invalidate();
            }
        });
        // Checked every 200 ticks. Clearing only forces entries to be rebuilt on next use.
        if (now % 200 == 0 && GAMES.size() > 96) {
            GAMES.clear();
        }
        // Clearing this forgets hosts, so an abandoned result cannot be shown until a node sees
        // its host again.
        if (now % 200 == 0 && LAST_HOST.size() > 96) {
            LAST_HOST.clear();
        }
    }

    /** Texture slots currently in use. */
    public static int live() {
        return LRU.size();
    }

    /**
     * Closes every texture and empties all caches; the renderer and the textures are rebuilt
     * lazily on the next paint.
     */
    public static void clear() {
        LRU.clear();
        for (int i = 0; i < TEXTURES.length; i++) {
            if (TEXTURES[i] != null) {
                TEXTURES[i].close();
                TEXTURES[i] = null;
            }
        }
        GAMES.clear();
        LAST_HOST.clear();
        AttractReplays.clear();
        DuplicatorRenderer.clear();
        HOLOS.clear();
        renderer = null;
    }

    /**
     * A cabinet's client info with the game resolved from it. Reused while the info is
     * equal, so a cartridge swap rebuilds it.
     */
    private record GameCache(
            CabinetClientInfo info,
            @Nullable ResolvedGame game,
            @Nullable MatchState arena,
            SpriteMap map) {
    }
}
