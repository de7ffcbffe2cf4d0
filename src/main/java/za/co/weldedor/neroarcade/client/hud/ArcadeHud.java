/*
 * Draws the seated player's arcade HUD each frame from the client's seated match record. render
 * leaves early unless there is a player, no arcade screen is open and the seated match has
 * received a phase payload. It then draws the stats panel, the control legend at an alpha worked
 * out from ticks since the phase began, and one overlay picked by the phase. Timing comes from the
 * shared match clock in ClientMatches, measured from the match's phaseSince and phaseArrival
 * marks. The public and package helpers (legendAlpha, clock, lobbyStartsInSeconds, hotSeatTurn,
 * outcomeKey) compute values without drawing.
 */
package za.co.weldedor.neroarcade.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.cabinet.HotSeat;
import za.co.weldedor.neroarcade.client.ArcadeClient;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.input.ArcadeKeys;
import za.co.weldedor.neroarcade.client.match.ClientMatch;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.network.HudLegendPayload;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.Rng;

/**
 * Seated-session HUD: rule, score, timer and other seats' scores, a fading
 * control legend, the pause notice, countdown digits, the lobby panel and the
 * results panel. Tallies come from the last {@link MatchState} received.
 */
public final class ArcadeHud {

    /** Ticks the control legend stays up after the playing phase begins. */
    public static final int LEGEND_TICKS = 100;
    /** Ticks over which the legend fades out at the end of its linger. */
    public static final int FADE_TICKS = 10;
    /**
     * The lobby and results panels share this fixed size. Both are centred horizontally, with
     * their bottom edge 10 pixels above the screen's centre line.
     */
    private static final int PANEL_W = 160;
    private static final int PANEL_H = 80;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ArcadeHud() {
    }

    /** HUD pass: drawn only while seated and not covered by a client screen. */
    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || ArcadeClient.screen() != null) {
            return;
        }
        ClientMatch match = ClientMatches.seated();
        if (match == null) {
            return;
        }
        MatchPhasePayload phase = match.phase();
        if (phase == null) {
            return; // no phase state received yet
        }
        Font font = mc.font;
        // Match-clock ticks. The legend linger counts from phaseSince, while the lobby countdown
        // counts from phaseArrival, the moment the pushed ticks-left value arrived.
        long now = ClientMatches.now();
        int width = g.guiWidth();
        int height = g.guiHeight();

        // The stats panel is drawn in every phase. Later draws land on top of it, so the legend
        // and the overlays cover it wherever they overlap.
        drawStats(g, font, match);
        // Example: 95 ticks into PLAYING gives alpha 127, so the legend is drawn; from tick 100 on
        // it is 0 and the legend is skipped.
        int legendAlpha = legendAlpha(phase.phase(), now - match.phaseSince());
        if (legendAlpha > 0) {
            drawLegend(g, font, match.legend(), width, legendAlpha);
        }
        switch (phase.phase()) {
            case COUNTDOWN -> drawCountdown(g, font, phase.ticksLeftInPhase(), width, height);
            case LOBBY -> drawLobby(g, font, phase,
                    lobbyStartsInSeconds(phase.ticksLeftInPhase(), now - match.phaseArrival()),
                    width, height);
            case RESULTS -> drawResults(g, font, phase, match.mySeat(), width, height);
            case PLAYING -> {
                if (phase.paused()) {
                    Component text = Component.translatable("neroarcade.hud.no_power");
                    g.centeredText(font, text, width / 2, height / 2 - 20, 0xFFFF7A7A);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Legend alpha: full during countdown and lobby; while playing, full and then
     * fading to 0 over {@link #FADE_TICKS} ending at {@link #LEGEND_TICKS}; 0 otherwise.
     */
    public static int legendAlpha(BusPhase phase, long ticksInPhase) {
        // During COUNTDOWN and LOBBY the legend stays fully opaque however long the phase lasts.
        return switch (phase) {
            case COUNTDOWN, LOBBY -> 0xFF;
            case PLAYING -> {
                long left = LEGEND_TICKS - ticksInPhase;
                // Worked values: at tick 90, left is 10, and 10*255/10 gives 255; at 95, left is
                // 5, giving 127; at 100 or later it is 0. Before tick 90 the product exceeds 255
                // and min clamps it, so alpha stays full. The long arithmetic avoids int overflow
                // for large tick counts.
                yield left <= 0 ? 0 : (int) Math.min(0xFF, left * 0xFF / FADE_TICKS);
            }
            default -> 0;
        };
    }

    /** Formats ticks as m:ss, rounding up to whole seconds (0:00 once time is up). */
    public static String clock(int ticks) {
        // Adding 19 before dividing by 20 rounds up to whole seconds, so 21 ticks becomes 2 s.
        // Small negative values truncate toward zero and larger ones clamp to 0, so expired time
        // shows 0:00.
        int seconds = Math.max(0, (ticks + 19) / 20);
        // Seconds are zero-padded and minutes are not: 125 s reads "2:05" and 3600 s reads
        // "60:00".
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    private static void drawStats(GuiGraphicsExtractor g, Font font, ClientMatch match) {
        MatchState state = match.latest();
        HudLegendPayload legend = match.legend();
        // A negative seat is read as seat 0, so its score is shown and seat 0 is left out of the
        // other-seats line.
        int seat = Math.max(0, match.mySeat());

        // The game's own rule line, or a generic one when the legend has none.
        Component rule = legend != null && !legend.ruleLangKey().isEmpty()
                ? Component.translatable(legend.ruleLangKey(), boxed(legend.ruleArgs()))
                : Component.translatable("neroarcade.hud.rule");
        // Shows 0 when no state has arrived or the seat index is beyond the state's seat count.
        Component score = Component.translatable("neroarcade.hud.score",
                state != null && seat < state.seatCount() ? state.score(seat) : 0);
        // An empty timer string marks the line as absent, and the height and drawing steps below
        // both test for that.
        String timer = state != null && state.timerTicks() > 0 ? clock(state.timerTicks()) : "";
        List<String> others = new ArrayList<>();
        // Other seats appear only in multi-seat matches, labelled one-based as P1, P2 and so on.
        if (state != null && state.seatCount() > 1) {
            for (int s = 0; s < state.seatCount(); s++) {
                if (s != seat) {
                    others.add("P" + (s + 1) + " " + state.score(s));
                }
            }
        }
        Component leave = leaveHint();
        // Hot-seat games show whose turn it is.
        int turnSeat = hotSeatTurn(match);
        Component turn = turnSeat < 0 ? null
                : Component.translatable("neroarcade.hud.hot_seat", turnSeat + 1);
        // The panel width is the widest line plus 8. The score counts twice because it is drawn at
        // double scale.
        int w = Math.max(Math.max(Math.max(font.width(rule), font.width(score) * 2),
                font.width(String.join("   ", others))), font.width(leave)) + 8;
        if (turn != null) {
            w = Math.max(w, font.width(turn) + 8);
        }
        // 32 pixels cover the rule line and the double-height score. Each optional line adds 10,
        // and the final 10 is the leave hint. This must match the stacking order below.
        int h = 32 + (timer.isEmpty() ? 0 : 10) + (others.isEmpty() ? 0 : 10)
                + (turn == null ? 0 : 10) + 10;
        int x = 6;
        int y = 6;
        // The background reaches 2 pixels above and left of the text origin.
        g.fill(x - 2, y - 2, x + w, y + h, ArcadeColours.HUD_BACK); // translucent panel
        g.text(font, rule, x + 2, y + 2, ArcadeColours.AMBER_TEXT, false);
        // The score is drawn at double size.
        g.pose().pushMatrix();
        g.pose().translate(x + 2, y + 13);
        g.pose().scale(2f, 2f);
        g.text(font, score, 0, 0, 0xFFE8ECF4, true);
        g.pose().popMatrix();
        int line = y + 32;
        if (!timer.isEmpty()) {
            g.text(font, timer, x + 2, line, ArcadeColours.CYAN_TEXT, false);
            line += 10;
        }
        if (!others.isEmpty()) {
            g.text(font, String.join("   ", others), x + 2, line, ArcadeColours.SUBTLE, false);
            line += 10;
        }
        if (turn != null) {
            g.text(font, turn, x + 2, line, ArcadeColours.CYAN_TEXT, false);
            line += 10;
        }
        g.text(font, leave, x + 2, line, ArcadeColours.SUBTLE, false);
    }

    /**
     * Zero-based seat holding the controls in a hot-seat game, taken from the lowest
     * bit of the active seat mask; -1 when nothing should show.
     */
    static int hotSeatTurn(ClientMatch match) {
        ResolvedGame game = match.game();
        MatchState state = match.latest();
        if (game == null || state == null || !HotSeat.is(game)) {
            return -1;
        }
        try {
            // Asks the game's multiplayer module for the active seats, using a context built from
            // the latest received state and its tick.
            int mask = game.multiplayer().activeSeatMask(new ModuleContext(state,
                    game.multiplayerProps(), Rng.view(state), game, state.tick(), 0));
            // Example: mask 0b0100 gives 2, which is shown as seat 3. An empty mask hides the
            // line.
            return mask == 0 ? -1 : Integer.numberOfTrailingZeros(mask);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The leave hint; the key name is a separate component so it localises.
     */
    static Component leaveHint() {
        return Component.translatable("neroarcade.hud.leave_hint",
                Component.translatable("key.keyboard.escape"));
    }

    /**
     * Boxes each int so the array can serve as translation arguments; an empty array passes none.
     */
    private static Object[] boxed(int[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i];
        }
        return out;
    }

    /**
     * Control legend at the top centre: a row of keycaps and captions, with the
     * game's own legend lines below it, all at the given alpha.
     */
    private static void drawLegend(GuiGraphicsExtractor g, Font font, HudLegendPayload legend, int width,
            int alpha) {
        // The alpha goes into the top byte, ORed with each colour constant.
        int fg = alpha << 24 | ArcadeColours.TEXT_LIGHT;
        int subtle = alpha << 24 | ArcadeColours.TEXT_SUBTLE;
        int edge = alpha << 24 | ArcadeColours.TRIM;
        // The background is scaled to at most 192/255 opacity: alpha 255 gives 192, and alpha 127
        // gives 95.
        int back = alpha * 192 / 255 << 24 | ArcadeColours.INK;
        // List order is the left-to-right draw order of the row.
        List<Part> parts = List.of(cap(ArcadeKeys.UP), cap(ArcadeKeys.LEFT), cap(ArcadeKeys.DOWN),
                cap(ArcadeKeys.RIGHT), word("neroarcade.hud.legend.move"),
                cap(ArcadeKeys.BUTTON_A), word("neroarcade.hud.legend.a"),
                cap(ArcadeKeys.BUTTON_B), word("neroarcade.hud.legend.b"),
                new Part(Component.translatable("key.keyboard.escape"), true),
                word("neroarcade.hud.legend.leave"));
        int total = 0;
        for (Part part : parts) {
            // Each part is followed by a 3-pixel gap, and the total includes it so the centring
            // accounts for the gaps.
            total += part.width(font) + 3;
        }
        List<Component> lines = new ArrayList<>();
        if (legend != null) {
            Component a = ArcadeKeys.BUTTON_A.getTranslatedKeyMessage();
            Component b = ArcadeKeys.BUTTON_B.getTranslatedKeyMessage();
            for (String key : legend.legendLangKeys()) {
                // Each legend line gets the current A and B binding names as its two arguments.
                lines.add(Component.translatable(key, a, b));
            }
        }
        // The box is at least the row plus 8, or the widest legend line plus 12.
        int boxW = total + 8;
        for (Component line : lines) {
            boxW = Math.max(boxW, font.width(line) + 12);
        }
        int x0 = (width - boxW) / 2;
        int y0 = 6;
        // 17 pixels for the keycap row, then 10 per legend line.
        g.fill(x0, y0, x0 + boxW, y0 + 17 + lines.size() * 10, back);
        // The row is centred on its own total rather than on the box, so it stays centred when a
        // long legend line widens the box.
        int x = (width - total) / 2;
        for (Part part : parts) {
            if (part.keycap()) {
                keycap(g, font, part.text(), x, y0 + 3, fg, edge);
            } else {
                g.text(font, part.text(), x, y0 + 5, subtle, false);
            }
            x += part.width(font) + 3;
        }
        for (int i = 0; i < lines.size(); i++) {
            g.centeredText(font, lines.get(i), width / 2, y0 + 17 + i * 10, subtle);
        }
    }

    /** One entry of the legend row: a keycap or a plain caption. */
    private record Part(Component text, boolean keycap) {
        int width(Font font) {
            // Keycaps are at least 9 wide with 4 pixels of padding, the same formula keycap uses,
            // so the measured and drawn widths agree.
            return keycap ? Math.max(9, font.width(text) + 4) : font.width(text);
        }
    }

    /** A keycap showing the key's current binding. */
    private static Part cap(KeyMapping key) {
        return new Part(key.getTranslatedKeyMessage(), true);
    }

    /** A plain caption. */
    private static Part word(String langKey) {
        return new Part(Component.translatable(langKey), false);
    }

    /**
     * Draws a key name centred inside an outlined keycap; returns its width.
     */
    private static int keycap(GuiGraphicsExtractor g, Font font, Component name, int x, int y,
            int fg, int edge) {
        // Narrow names such as a single letter still get a 9-pixel cap, with the text centred
        // inside it.
        int w = Math.max(9, font.width(name) + 4);
        g.outline(x, y, w, 11, edge);
        g.text(font, name, x + (w - font.width(name)) / 2, y + 2, fg, false);
        return w;
    }

    private static void drawCountdown(GuiGraphicsExtractor g, Font font, int ticksLeft,
            int width, int height) {
        // Rounds up and never drops below 1: 41 ticks shows 3, while 1 tick and 0 ticks both show
        // 1.
        String digit = Integer.toString(Math.max(1, (ticksLeft + 19) / 20));
        g.pose().pushMatrix();
        // The translate moves to screen centre before the 4x scale. The x offset of minus half the
        // digit's width, in scaled units, then centres the digit.
        g.pose().translate(width / 2f, height / 2f - 40);
        g.pose().scale(4f, 4f);
        g.text(font, digit, -font.width(digit) / 2, 0, 0xFFE8ECF4, true);
        g.pose().popMatrix();
    }

    /**
     * Three nested fills make a 1-pixel EDGE border outside the box, a 1-pixel INNER ring and the
     * PANEL interior.
     */
    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, ArcadeColours.EDGE);
        g.fill(x, y, x + w, y + h, ArcadeColours.INNER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, ArcadeColours.PANEL);
    }

    /**
     * Seconds until the lobby starts: ceil seconds of the pushed ticks left minus
     * the time since the phase arrived, at least 1 while counting; 0 when not counting.
     */
    public static int lobbyStartsInSeconds(int ticksLeft, long elapsed) {
        if (ticksLeft <= 0) {
            return 0;
        }
        // Example: 100 ticks left and 30 elapsed leaves 70, which is 4 s after rounding up. With
        // 120 elapsed, 0 is left and the result is still 1. A negative elapsed time counts as 0.
        long left = Math.max(0, ticksLeft - Math.max(0, elapsed));
        return (int) Math.max(1, (left + 19) / 20);
    }

    private static void drawLobby(GuiGraphicsExtractor g, Font font, MatchPhasePayload phase,
            int startsIn, int width, int height) {
        int w = PANEL_W;
        int h = PANEL_H;
        int x = (width - w) / 2;
        int y = height / 2 - h - 10;
        panel(g, x, y, w, h);
        // The seated count is the number of set bits in the bound mask.
        int seated = Integer.bitCount(phase.boundMask());
        // A single-seat match shows the again prompt instead of a seated-of-total count.
        Component lobbyTitle = phase.seatCount() == 1
                ? Component.translatable("neroarcade.hud.again")
                : Component.translatable("neroarcade.hud.waiting", seated, phase.seatCount());
        g.centeredText(font, lobbyTitle, width / 2, y + 6, ArcadeColours.TITLE);
        // The panel has room for at most four seat rows.
        for (int s = 0; s < phase.seatCount() && s < 4; s++) {
            int ry = y + 20 + s * 11;
            boolean bound = (phase.boundMask() & (1 << s)) != 0;
            boolean ready = (phase.readyMask() & (1 << s)) != 0;
            g.text(font, Component.translatable("neroarcade.hud.player", s + 1), x + 8, ry,
                    bound ? 0xFFE8ECF4 : 0xFF8A93A6, false);
            if (ready) {
                Component word = Component.translatable("neroarcade.hud.ready");
                int pw = font.width(word) + 6;
                // The ready badge is right-aligned 8 pixels inside the panel edge, with its text
                // inset 3 pixels.
                g.fill(x + w - 8 - pw, ry - 1, x + w - 8, ry + 9, 0xFF58E07A);
                g.text(font, word, x + w - 5 - pw, ry, 0xFF05070D, false);
            }
        }
        g.centeredText(font, Component.translatable("neroarcade.hud.press_start",
                ArcadeKeys.BUTTON_A.getTranslatedKeyMessage()),
                width / 2, y + h - 12, ArcadeColours.SUBTLE);
        // The starting line sits just below the panel and appears only while counting down.
        if (startsIn > 0) {
            g.centeredText(font, Component.translatable("neroarcade.hud.starting_in", startsIn),
                    width / 2, y + h + 4, ArcadeColours.OK_TEXT);
        }
    }

    /** Results panel: outcome, per-seat rank and score, new personal bests flagged. */
    private static void drawResults(GuiGraphicsExtractor g, Font font, MatchPhasePayload phase,
            int mySeat, int width, int height) {
        int w = PANEL_W;
        int h = PANEL_H;
        int x = (width - w) / 2;
        int y = height / 2 - h - 10;
        panel(g, x, y, w, h);
        // The outcome arrives as an ordinal and is compared against WIN's ordinal.
        boolean won = phase.outcome() == MatchResult.Outcome.WIN.ordinal();
        g.centeredText(font, Component.translatable(outcomeKey(phase.outcome())), width / 2, y + 6,
                won ? ArcadeColours.OK_TEXT : ArcadeColours.TITLE);
        int[] ranks = phase.ranks();
        int[] scores = phase.scores();
        // At least one row is drawn even when the scores array is empty, and at most four.
        int rows = Math.min(4, Math.max(scores.length, 1));
        for (int s = 0; s < rows; s++) {
            int ry = y + 20 + s * 10;
            int colour = s == mySeat ? 0xFFE8ECF4 : 0xFF8A93A6;
            // The rank is left blank when it is missing or not positive.
            String rank = s < ranks.length && ranks[s] > 0 ? "#" + ranks[s] : "";
            g.text(font, Component.translatable("neroarcade.hud.player", s + 1), x + 8, ry, colour, false);
            g.text(font, rank, x + 40, ry, colour, false);
            g.text(font, Component.translatable("neroarcade.hud.score",
                    s < scores.length ? scores[s] : 0), x + 64, ry, colour, false);
            // Bit s of newBestMask marks a new personal best for seat s.
            if ((phase.newBestMask() & (1 << s)) != 0) {
                g.text(font, Component.translatable("neroarcade.hud.new_best"), x + 112, ry, ArcadeColours.OK_TEXT, false);
            }
        }
        g.centeredText(font, Component.translatable("neroarcade.hud.play_again",
                ArcadeKeys.BUTTON_A.getTranslatedKeyMessage()),
                width / 2, y + h - 22, ArcadeColours.CYAN_TEXT);
        g.centeredText(font, Component.translatable("neroarcade.hud.esc_leave"), width / 2, y + h - 12, ArcadeColours.SUBTLE);
    }

    static String outcomeKey(int outcome) {
        MatchResult.Outcome[] values = MatchResult.Outcome.values();
        // An out-of-range ordinal falls back to LOSE, so the key is built from a valid name, such
        // as "neroarcade.outcome.lose".
        MatchResult.Outcome o = outcome >= 0 && outcome < values.length
                ? values[outcome] : MatchResult.Outcome.LOSE;
        return "neroarcade.outcome." + o.name().toLowerCase(Locale.ROOT);
    }
}
