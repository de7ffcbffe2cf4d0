/*
 * Runs one arcade match for a host block over a bus of up to four seats, moving through idle,
 * lobby, countdown, playing and results phases. Players bind to bus seats; when a countdown
 * starts, the bound seats are packed into consecutive runtime seats, and each tick feeds every
 * seat's latched input to the ArcadeRuntime in runtime order. tick drives the whole cycle:
 * start-button edges, the lobby wait, runtime stepping, the results timeout, and snapshot sends at
 * a rate taken from Budgets. A finished match goes to the BoardWriter (except in hot-seat play)
 * and to the MatchListener. Phase payloads are rebroadcast to viewers and seated players after
 * each state change, and runtime exceptions end the match as abandoned instead of escaping.
 */
package za.co.weldedor.neroarcade.cabinet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.board.RecordOutcome;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;
import za.co.weldedor.neroarcade.network.HudLegendPayload;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntime;
import za.co.weldedor.neroarcade.runtime.Budgets;
import za.co.weldedor.neroarcade.runtime.MatchPhase;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.SeatInput;
import za.co.weldedor.neroarcade.runtime.net.Snapshot;
import za.co.weldedor.neroarcade.runtime.net.SnapshotCodec;
import za.co.weldedor.neroarcade.runtime.net.SnapshotPayload;
import za.co.weldedor.neroarcade.telemetry.NeroArcadeTelemetry;

public final class MatchHost {

    /**
     * Ticks the results screen stays up before tick returns the host to lobby or idle.
     */
    public static final int RESULTS_TICKS = 200;

    /**
     * Ticks a multi-seat lobby waits before starting with fewer than minimumSeats players, once
     * every bound player is ready.
     */
    public static final int LOBBY_WAIT_TICKS = 200;

    public static final int OPPONENT_WAIT_TICKS = LOBBY_WAIT_TICKS;

    /**
     * Translation key messaged to every seated player when the runtime throws.
     */
    public static final String RUNTIME_FAILED_KEY = "neroarcade.cabinet.msg.runtime_failed";

    private final HostEnv env;
    private final BlockPos hostPos;
    private final ResolvedGame game;
    private final BoardWriter writer;
    /**
     * When true, bus seat 0 alone drives every runtime seat of the game, and the seat count is
     * clamped to 1.
     */
    private final boolean hotSeat;

    /**
     * Indexed by bus seat; only the first seatCount entries are live, and applySeatCount nulls any
     * entry beyond a shrunk count.
     */
    private final Seat[] seats = new Seat[4];
    /**
     * Button bits each bus seat held on the previous tick, used to find start-button rising edges.
     * bind seeds the entry from the seat's current input, so a start held while sitting down does
     * not count as a press.
     */
    private final int[] lastButtons = new int[4];
    /**
     * Player of each runtime seat, captured at countdown start. A player who leaves keeps their
     * entry, and so their result line, unless the drop reason is ERASED or ADMIN.
     */
    private final java.util.UUID[] matchSeats = new java.util.UUID[4];

    /**
     * Runtime seat for each bus seat; -1 means the bus seat is not in the current match.
     */
    private final int[] busToRuntime = new int[4];

    /**
     * Bus seat for each runtime seat. The length equals the number of bound seats at countdown
     * start, or 1 in hot-seat play.
     */
    private int[] runtimeToBus = new int[0];

    /**
     * Minimum ticks between forced snapshot-stream resets, so a burst of new viewers does not
     * force a keyframe on every send.
     */
    static final int KEYFRAME_MIN_GAP = 10;

    private int seatCount;

    /**
     * Seat count and present count held back while a match runs; -1 means nothing is pending.
     * applyPending applies them once the phase stops running.
     */
    private int pendingSeatCount = -1;
    private int presentSeats = 4;
    private int pendingPresent = -1;

    /**
     * Starts far in the past so the first keyframe is not held back by the gap. Half of MIN_VALUE
     * keeps ticks minus this value from overflowing.
     */
    private int lastKeyframeReset = Integer.MIN_VALUE / 2;

    /**
     * Consecutive unpowered ticks during a match; reaching Budgets.sleepAfterTicks() abandons the
     * match.
     */
    private int unpoweredTicks;
    private boolean keyframeOwed;

    private BusPhase phase = BusPhase.IDLE;
    /**
     * Incremented at each countdown start; it tags snapshots and is passed to InputGate alongside
     * the match id of each input packet.
     */
    private int matchId;
    @Nullable
    private ArcadeRuntime runtime;
    private long seed;
    private int phaseTicks;

    private int lobbyWait;

    private int faults;

    /**
     * Set once a match has produced its result, so finish records and notifies at most once per
     * match.
     */
    private boolean finished;

    private boolean paused;

    private int newBestMask;

    @Nullable
    private MatchResult lastResult;

    @Nullable
    private SnapshotCodec.Stream stream;

    private Set<java.util.UUID> knownViewers = new HashSet<>();

    private int ticks;

    private MatchListener listener = MatchListener.NONE;

    /**
     * Lets the listener tell the first finished match on this host apart from later ones.
     */
    private boolean playCounted;

    /**
     * A null writer becomes BoardWriter.NONE, so record can be called without a check; every bus
     * seat starts unmapped.
     */
    public MatchHost(HostEnv env, BlockPos hostPos, ResolvedGame game,
                     BoardWriter writer, int busSeats) {
        this.env = env;
        this.hostPos = hostPos.immutable();
        this.game = game;
        this.writer = writer == null ? BoardWriter.NONE : writer;
        this.hotSeat = HotSeat.is(game);
        this.seatCount = clampSeats(busSeats);
        java.util.Arrays.fill(busToRuntime, -1);
    }

    public MatchHost listener(MatchListener value) {
        this.listener = value == null ? MatchListener.NONE : value;
        return this;
    }

    public static MatchHost solo(HostEnv env, BlockPos hostPos, ResolvedGame game, BoardWriter writer) {
        return new MatchHost(env, hostPos, game, writer, 1);
    }

    /**
     * Hot-seat games take one bus seat; otherwise the smallest of game seats, cabinets and 4,
     * floored at 1. Example: a 4-seat game with 2 cabinets gives 2.
     */
    public static int busSeatsFor(ResolvedGame game, int cabinets) {
        if (HotSeat.is(game)) return 1;
        return Math.max(1, Math.min(Math.min(game.seats(), cabinets), 4));
    }

    private int clampSeats(int n) {
        return hotSeat ? 1 : Math.max(1, Math.min(4, n));
    }

    public BusPhase phase() { return phase; }
    public int matchId() { return matchId; }
    public int seatCount() { return seatCount; }
    public BlockPos hostPos() { return hostPos; }
    public ResolvedGame game() { return game; }
    public boolean hotSeat() { return hotSeat; }
    /**
     * Returns a copy trimmed to seatCount, so callers cannot replace bound seats.
     */
    public Seat[] seats() { return java.util.Arrays.copyOf(seats, seatCount); }
    public @Nullable Seat seat(int index) {
        return index < 0 || index >= seatCount ? null : seats[index];
    }
    public boolean hasSeat() { return boundCount() > 0; }
    public Optional<MatchResult> lastResult() { return Optional.ofNullable(lastResult); }
    public @Nullable ArcadeRuntime runtime() { return runtime; }
    public boolean paused() { return paused; }

    public int runtimeSeatOf(int busSeat) {
        return busSeat < 0 || busSeat >= busToRuntime.length ? -1 : busToRuntime[busSeat];
    }
    public int newBestMask() { return newBestMask; }

    /**
     * Fewest bound players needed to start: the smallest of game seats, bus seats and present
     * seats, at least 1. Example: game.seats()=4, seatCount=3, presentSeats=2 gives 2.
     */
    public int minimumSeats() {
        return hotSeat ? 1
                : Math.max(1, Math.min(game.seats(), Math.min(seatCount, presentSeats)));
    }

    public void setBusSeats(int busSeats) {
        setBusSeats(busSeats, 4);
    }

    /**
     * While the phase is running, the change is only stored; it takes effect when the host falls
     * back to lobby or idle. present is floored at 1.
     */
    public void setBusSeats(int busSeats, int present) {
        int n = clampSeats(busSeats);
        int p = Math.max(1, present);
        if (phase.running()) {
            pendingSeatCount = n;
            pendingPresent = p;
            return;
        }
        presentSeats = p;
        applySeatCount(n);
    }

    /**
     * A pending present count is consumed first, even when the seat count is unchanged. Shrinking
     * evicts players in the dropped slots: each is sent a seat -1 payload and unseated with
     * HOST_GONE, and a lobby left empty drops to idle.
     */
    private void applySeatCount(int n) {
        pendingSeatCount = -1;
        if (pendingPresent > 0) {
            presentSeats = pendingPresent;
            pendingPresent = -1;
        }
        if (n == seatCount) return;
        List<Seat> leavers = new ArrayList<>();
        for (int s = n; s < seatCount; s++) {
            if (seats[s] != null) {
                leavers.add(seats[s]);
                seats[s] = null;
            }
        }
        seatCount = n;
        for (Seat leaving : leavers) {
            env.send(leaving.playerUuid, phasePayload().forSeat(-1, hostPos));
            env.unseat(leaving.at == null ? hostPos : leaving.at, DropReason.HOST_GONE);
        }
        if (phase == BusPhase.LOBBY && !hasSeat()) phase = BusPhase.IDLE;
        broadcastPhase();
    }

    /**
     * Rejects out-of-range, occupied or null seats. Seats can be taken mid-match only in hot-seat
     * play. During results, a seat can be taken only when nobody is seated, and binding then
     * clears the results back to lobby. A single-seat bus starts its countdown at once.
     */
    public boolean bind(int index, Seat s) {
        if (index < 0 || index >= seatCount || seats[index] != null || s == null) return false;
        if (phase.running() && !hotSeat) return false;
        if (phase == BusPhase.RESULTS) {
            if (hasSeat()) return false;
            toLobbyOrIdle();
        }
        seats[index] = s;
        s.ready = false;
        lastButtons[index] = s.latched.buttons();
        env.send(s.playerUuid, legend());
        if (phase == BusPhase.IDLE) phase = BusPhase.LOBBY;
        if (phase == BusPhase.LOBBY && autoStart() && boundCount() >= minimumSeats()) startCountdown();
        broadcastPhase();
        return true;
    }

    /**
     * The effect depends on the phase. In the lobby, the remaining players may now all be ready,
     * which starts the match. During countdown or play, outside hot-seat play, the seat is removed
     * from the runtime; too few players abort a countdown, and an empty bus abandons a match. The
     * early return avoids a second broadcast, since end already broadcasts.
     */
    public void unbind(int index, DropReason why) {
        if (index < 0 || index >= seatCount || seats[index] == null) return;
        Seat leaving = seats[index];
        seats[index] = null;
        env.send(leaving.playerUuid, phasePayload().forSeat(-1, hostPos));
        switch (phase) {
            case LOBBY -> { if (!hasSeat()) phase = BusPhase.IDLE;
                else maybeStartFromLobby(); }
            case COUNTDOWN -> {
                if (!hotSeat) {

                    // Must run before dropRuntimeSeat, because it reads the bus-to-runtime mapping
                    // that dropRuntimeSeat clears.
                    forgetMatchSeat(index, why);
                    dropRuntimeSeat(index);
                    if (boundCount() < minimumSeats()) abortToLobby();
                }
            }
            case PLAYING -> {
                if (!hotSeat) {
                    forgetMatchSeat(index, why);
                    dropRuntimeSeat(index);
                    if (!hasSeat()) {
                        end(MatchResult.Outcome.ABANDONED);
                        return;
                    }
                }
            }
            default -> { }
        }
        broadcastPhase();
    }

    /**
     * Only ERASED and ADMIN drops remove the player from the result roster; any other reason keeps
     * them listed, flagged by the runtime's dropped mask.
     */
    private void forgetMatchSeat(int busSeat, DropReason why) {
        if (why != DropReason.ERASED && why != DropReason.ADMIN) return;
        int r = runtimeSeatOf(busSeat);
        if (r >= 0 && r < matchSeats.length) matchSeats[r] = null;
    }

    /**
     * After the mapping is cleared, stepRuntime feeds SeatInput.NONE to that runtime seat.
     */
    private void dropRuntimeSeat(int busSeat) {
        int r = runtimeSeatOf(busSeat);
        if (runtime != null && r >= 0) runtime.dropSeat(r);
        if (busSeat >= 0 && busSeat < busToRuntime.length) busToRuntime[busSeat] = -1;
    }

    /**
     * The latched input is reused every tick until replaced; null becomes SeatInput.NONE.
     */
    public void input(int index, SeatInput in) {
        Seat s = seat(index);
        if (s != null) s.latched = in == null ? SeatInput.NONE : in;
    }

    /**
     * Hands InputGate the bound seat, or null for an empty or out-of-range index, together with
     * the current match id, game time and the per-second packet budget.
     */
    public InputGate.Verdict offer(int index, java.util.UUID sender, int packetMatchId, SeatInput in) {
        return InputGate.offer(seat(index), sender, packetMatchId, matchId, in,
                env.gameTime(), Budgets.maxInputPacketsPerSecond());
    }

    /**
     * In the lobby, a press toggles ready and may start the match. During results, only the lowest
     * bound seat can dismiss them: ready flags clear, any deferred seat count applies, and a
     * single-seat bus restarts straight away.
     */
    public void pressStart(int index) {
        Seat s = seat(index);
        if (s == null) return;
        if (phase == BusPhase.LOBBY) {
            s.ready = !s.ready;
            maybeStartFromLobby();
            broadcastPhase();
        } else if (phase == BusPhase.RESULTS && index == lowestBoundSeat()) {
            for (Seat other : seats) if (other != null) other.ready = false;
            runtime = null;
            stream = null;
            phase = BusPhase.LOBBY;
            applyPending();
            if (autoStart() && boundCount() >= minimumSeats()) startCountdown();
            broadcastPhase();
        }
    }

    /**
     * Start edges are read before the phase work, so a press latched this tick takes effect on
     * this tick.
     */
    public void tick() {
        ticks++;
        startEdges();
        switch (phase) {
            case LOBBY -> lobbyWait();
            case COUNTDOWN, PLAYING -> stepRuntime();
            case RESULTS -> {
                if (--phaseTicks <= 0) {
                    toLobbyOrIdle();
                    broadcastPhase();
                }
            }
            default -> { }
        }
        // Send interval in ticks from the snapshot rate: Budgets.snapshotHz() of 5 gives every 4
        // ticks, and any rate above 20 gives every tick. Sends also run outside matches, so new
        // viewers still receive phase payloads.
        int interval = Math.max(1, 20 / Math.max(1, Budgets.snapshotHz()));
        if (ticks % interval == 0) sendToViewers();
    }

    /**
     * Ends a running match with the given outcome and the runtime's current scores. Unlike finish,
     * it neither records to the board nor notifies the listener.
     */
    public void end(MatchResult.Outcome forced) {
        if (!phase.running() || runtime == null) return;
        int[] scores = scoresOf(runtime);
        lastResult = new MatchResult(forced, 0, scores,
                runtime.state().tick(), runtime.state().stateHash());
        finished = true;
        newBestMask = 0;
        phase = BusPhase.RESULTS;
        phaseTicks = RESULTS_TICKS;
        paused = false;
        broadcastPhase();
    }

    /**
     * True when any bus seat other than 0 is mapped into a running match.
     */
    public boolean busSeatsInMatch() {
        if (!phase.running()) return false;
        for (int s = 1; s < busToRuntime.length; s++) if (busToRuntime[s] >= 0) return true;
        return false;
    }

    private boolean autoStart() {
        return seatCount == 1;
    }

    /**
     * Example: on a 4-seat bus with minimumSeats()=2, one ready player alone satisfies this, so
     * the lobby starts after LOBBY_WAIT_TICKS.
     */
    private boolean lobbyWaiting() {
        int bound = boundCount();
        return phase == BusPhase.LOBBY && !hotSeat && seatCount > 1
                && bound >= 1 && bound < minimumSeats() && allBoundReady();
    }

    /**
     * The counter restarts whenever the condition lapses, for example when a player unreadies.
     */
    private void lobbyWait() {
        if (!lobbyWaiting()) { lobbyWait = 0; return; }
        if (++lobbyWait >= LOBBY_WAIT_TICKS) {
            startCountdown();
            broadcastPhase();
        }
    }

    /**
     * Floored at 1 while waiting, so 0 always means no wait is running.
     */
    public int lobbyStartsInTicks() {
        return lobbyWaiting() ? Math.max(1, LOBBY_WAIT_TICKS - lobbyWait) : 0;
    }

    /**
     * With no runtime, the host falls back to lobby or idle. paused follows power and is broadcast
     * only when it flips. Unpowered ticks do not step the runtime.
     */
    private void stepRuntime() {
        ArcadeRuntime rt = runtime;
        if (rt == null) { toLobbyOrIdle(); return; }

        boolean powered = env.powered();
        if (paused == powered) {
            paused = !powered;
            broadcastPhase();
        }
        if (!powered) {
            if (++unpoweredTicks >= Budgets.sleepAfterTicks()) powerTimeout();
            return;
        }
        unpoweredTicks = 0;

        int n = rt.state().seatCount();
        // One input per runtime seat, capped at four.
        SeatInput[] row = new SeatInput[Math.min(n, 4)];
        for (int r = 0; r < row.length; r++) {
            Seat s;
            if (hotSeat) {
                s = seats[0];
            } else {
                // A runtime seat takes its player's input only while both mappings agree; a
                // dropped seat maps to -1 and gets SeatInput.NONE.
                s = r < runtimeToBus.length && busToRuntime[runtimeToBus[r]] == r
                        ? seats[runtimeToBus[r]] : null;
            }
            row[r] = s == null ? SeatInput.NONE : s.latched;
        }
        Optional<MatchResult> result;
        // Exceptions from step or result abandon the match through runtimeFault instead of
        // escaping tick.
        try {
            rt.step(row);
            result = rt.result();
        } catch (RuntimeException e) {
            runtimeFault(e, "step");
            return;
        }
        // The bus phase follows the runtime once its countdown ends.
        if (phase == BusPhase.COUNTDOWN && rt.state().phase() == MatchPhase.PLAYING) {
            phase = BusPhase.PLAYING;
            broadcastPhase();
        }
        if (result.isPresent()) finish(result.get());
    }

    /**
     * Used for exceptions caught outside the step. If fault handling throws again, the runtime and
     * stream are still cleared, so the next stepRuntime falls back to lobby or idle.
     */
    public void escapedFault(RuntimeException e) {
        try {
            runtimeFault(e, "tick");
        } catch (RuntimeException again) {

            runtime = null;
            stream = null;
        }
    }

    /**
     * Logs and reports the failure, messages seated players, and salvages scores, tick and hash
     * when the broken runtime still yields them. Otherwise it records zero scores sized to the
     * runtime seats, at least one. The abandoned result is shown but never recorded.
     */
    private void runtimeFault(RuntimeException e, String operation) {
        NeroArcadeCommon.LOGGER.warn("[NeroArcade] runtime {} failed ({}) — match abandoned; chips {}",
                operation, e.getClass().getName(), chipIds());
        NeroArcadeTelemetry.captureHandledException(e, "runtime", operation);
        for (int s = 0; s < seatCount; s++) {
            if (seats[s] != null) env.message(seats[s].playerUuid, RUNTIME_FAILED_KEY);
        }
        ArcadeRuntime rt = runtime;
        int[] scores = new int[Math.max(1, runtimeToBus.length)];
        int tick = 0;
        long hash = 0;
        if (rt != null) {
            try {
                scores = scoresOf(rt);
                tick = rt.state().tick();
                hash = rt.state().stateHash();
            } catch (RuntimeException ignored) { }
        }
        lastResult = new MatchResult(MatchResult.Outcome.ABANDONED, 0, scores, tick, hash);
        finished = true;
        newBestMask = 0;
        paused = false;
        lobbyWait = 0;
        runtime = null;
        stream = null;
        faults++;
        phase = BusPhase.RESULTS;
        phaseTicks = RESULTS_TICKS;
        broadcastPhase();
    }

    public int faults() { return faults; }

    /**
     * Lists the ids of every module slotted in the game definition, across all module types, for
     * the failure log.
     */
    private String chipIds() {
        List<String> ids = new ArrayList<>();
        for (ModuleType type : ModuleType.values()) {
            for (SlotEntry entry : game.def().slot(type)) ids.add(entry.id().toString());
        }
        return ids.toString();
    }

    /**
     * Abandons the match, then unbinds each seated player with POWER and unseats them at their own
     * cabinet, or at the host when they have none.
     */
    private void powerTimeout() {
        unpoweredTicks = 0;

        end(MatchResult.Outcome.ABANDONED);
        for (int s = 0; s < seatCount; s++) {
            Seat leaving = seats[s];
            if (leaving != null) {
                unbind(s, DropReason.POWER);
                env.unseat(leaving.at == null ? hostPos : leaving.at, DropReason.POWER);
            }
        }
    }

    /**
     * Resets per-match state under a new matchId and maps bound bus seats in ascending order to
     * runtime seats. Example: bound bus seats 0 and 2 give runtimeToBus {0,2} and busToRuntime
     * {0,-1,1,-1}.
     */
    private void startCountdown() {
        matchId++;
        unpoweredTicks = 0;
        finished = false;
        lastResult = null;
        paused = false;
        newBestMask = 0;
        lobbyWait = 0;
        java.util.Arrays.fill(matchSeats, null);
        java.util.Arrays.fill(busToRuntime, -1);
        int runtimeSeats;
        if (hotSeat) {
            runtimeToBus = new int[] { 0 };
            busToRuntime[0] = 0;
            // Hot-seat play gives the runtime every seat of the game, all driven by bus seat 0.
            runtimeSeats = game.seats();
        } else {
            List<Integer> bound = new ArrayList<>();
            for (int s = 0; s < seatCount; s++) if (seats[s] != null) bound.add(s);
            runtimeToBus = new int[bound.size()];
            for (int r = 0; r < runtimeToBus.length; r++) {
                int bus = bound.get(r);
                runtimeToBus[r] = bus;
                busToRuntime[bus] = r;
                matchSeats[r] = seats[bus].playerUuid;
            }
            runtimeSeats = Math.max(1, runtimeToBus.length);
        }
        // A seed fixed by the game definition wins; otherwise the environment supplies a fresh
        // one.
        seed = game.def().seed().orElseGet(env::newSeed);
        runtime = null;
        stream = null;
        phase = BusPhase.COUNTDOWN;
        try {
            ArcadeRuntime rt = new ArcadeRuntime(game,
                    ArcadeRuntime.newState(game, runtimeSeats),
                    null);
            rt.start(seed);
            runtime = rt;
        } catch (RuntimeException e) {
            runtimeFault(e, "start");
            return;
        }
        // The stream is created only after the runtime starts, so a failed start leaves no stream.
        stream = new SnapshotCodec.Stream(Budgets.keyframeTicks(), Budgets.snapshotMaxBytes());
    }

    /**
     * Abandoned results skip both the board and the listener. Outside hot-seat play the result is
     * recorded, and the writer's outcome supplies newBestMask. Listener exceptions are logged and
     * swallowed, so the phase broadcast still goes out.
     */
    private void finish(MatchResult r) {
        if (finished) return;
        finished = true;
        lastResult = r;
        phase = BusPhase.RESULTS;
        phaseTicks = RESULTS_TICKS;
        newBestMask = 0;
        if (r.outcome() == MatchResult.Outcome.ABANDONED) {
            broadcastPhase();
            return;
        }
        RecordOutcome written = RecordOutcome.NONE;
        if (!hotSeat) {
            RecordOutcome outcome = writer.record(toBusResult(r));
            written = outcome == null ? RecordOutcome.NONE : outcome;
            newBestMask = written.newBestMask();
        }
        boolean firstPlay = !playCounted;
        playCounted = true;
        try {
            listener.onMatchEnd(new MatchListener.MatchEnd(
                    toBusResult(r), game, written, hotSeat, firstPlay, hostPos));
        } catch (RuntimeException e) {

            NeroArcadeCommon.LOGGER.warn("[NeroArcade] match-end listener failed ({})",
                    e.getClass().getName());
        }
        broadcastPhase();
    }

    /**
     * One line per runtime seat that has a roster player and is not the runtime's opponent seat.
     * Ranks are computed over all runtime seats, and the dropped flag is that seat's bit in the
     * runtime's dropped mask.
     */
    private BusMatchResult toBusResult(MatchResult r) {
        int[] scores = r.scores();
        int n = runtime == null ? runtimeToBus.length : runtime.state().seatCount();
        int[] ranks = ranks(scores, n);
        int dropped = runtime == null ? 0 : runtime.state().droppedSeatMask();
        int opponent = runtime == null ? -1 : runtime.opponentSeat();
        List<BusMatchResult.SeatResult> lines = new ArrayList<>();
        for (int s = 0; s < n && s < matchSeats.length; s++) {
            if (matchSeats[s] == null || s == opponent) continue;
            int score = s < scores.length ? scores[s] : 0;
            lines.add(new BusMatchResult.SeatResult(matchSeats[s], s, score, ranks[s],
                    (dropped & (1 << s)) != 0));
        }
        return new BusMatchResult(game.def().lineageRoot(), game.def().id(), lines,
                r.ticks(), seed, r.outcome(), BusMatchResult.EndedBy.RULE, r.finalHash());
    }

    /**
     * True when nobody is bound.
     */
    private boolean allBoundReady() {
        for (int s = 0; s < seatCount; s++) if (seats[s] != null && !seats[s].ready) return false;
        return true;
    }

    private void maybeStartFromLobby() {
        if (phase != BusPhase.LOBBY) return;
        if (boundCount() >= minimumSeats() && allBoundReady()) startCountdown();
    }

    /**
     * Discards the runtime, unmaps every bus seat and clears ready flags, then applies any
     * seat-count change deferred during the match.
     */
    private void abortToLobby() {
        runtime = null;
        stream = null;
        java.util.Arrays.fill(busToRuntime, -1);
        for (Seat s : seats) if (s != null) s.ready = false;
        phase = hasSeat() ? BusPhase.LOBBY : BusPhase.IDLE;
        applyPending();
    }

    private void toLobbyOrIdle() {
        abortToLobby();
    }

    private void applyPending() {
        if (pendingSeatCount > 0 && !phase.running()) applySeatCount(pendingSeatCount);
    }

    /**
     * A press counts only in the lobby or during results; edges are still tracked in other phases,
     * so a start held through a match does not fire afterwards.
     */
    private void startEdges() {
        for (int s = 0; s < seatCount; s++) {
            Seat seat = seats[s];
            if (seat == null) continue;
            int buttons = seat.latched.buttons();
            // Act on the start button's rising edge only.
            boolean rising = (buttons & SeatInput.START) != 0
                    && (lastButtons[s] & SeatInput.START) == 0;
            lastButtons[s] = buttons;
            if (rising && (phase == BusPhase.LOBBY || phase == BusPhase.RESULTS)) pressStart(s);
        }
    }

    /**
     * New recipients get a phase payload at once. The known set is replaced on each call, so
     * someone who leaves and returns is treated as new again. An owed keyframe waits until
     * KEYFRAME_MIN_GAP ticks have passed since the last reset.
     */
    private void sendToViewers() {
        Set<java.util.UUID> viewers = recipients();

        boolean newcomer = false;
        for (java.util.UUID viewer : viewers) {
            if (!knownViewers.contains(viewer)) {
                newcomer = true;
                sendPhase(viewer, phasePayload());
            }
        }
        knownViewers = viewers;
        if (runtime == null || stream == null) return;
        if (newcomer) keyframeOwed = true;
        if (keyframeOwed && ticks - lastKeyframeReset >= KEYFRAME_MIN_GAP) {
            stream.reset();
            lastKeyframeReset = ticks;
            keyframeOwed = false;
        }
        Optional<Snapshot> next = stream.next(runtime.state());
        // The stream may have nothing to send on this call.
        if (next.isEmpty()) return;
        SnapshotPayload payload = new SnapshotPayload(hostPos, matchId, next.get().body());

        for (java.util.UUID viewer : viewers) env.send(viewer, payload);
    }

    /**
     * Environment viewers plus seated players, without duplicates, in insertion order.
     */
    private Set<java.util.UUID> recipients() {
        Set<java.util.UUID> out = new LinkedHashSet<>(env.viewers());
        for (int s = 0; s < seatCount; s++) if (seats[s] != null) out.add(seats[s].playerUuid);
        return out;
    }

    private void broadcastPhase() {
        MatchPhasePayload base = phasePayload();
        for (java.util.UUID recipient : recipients()) sendPhase(recipient, base);
    }

    /**
     * Personalises the shared payload with the recipient's seat and cabinet position. A WIN is
     * shown as LOSE to a seated player outside the winners mask.
     */
    private void sendPhase(java.util.UUID recipient, MatchPhasePayload base) {
        int bus = busSeatOf(recipient);
        BlockPos at = bus >= 0 && seats[bus].at != null ? seats[bus].at : hostPos;
        MatchPhasePayload p = base.forSeat(mySeat(bus), at);
        if (p.outcome() == MatchResult.Outcome.WIN.ordinal() && lostBy(recipient)) {
            p = new MatchPhasePayload(p.host(), p.matchId(), p.phase(), p.seatCount(), p.boundMask(), p.readyMask(),
                    p.mySeat(), p.ranks(), p.scores(), p.newBestMask(), p.ticksLeftInPhase(), p.paused(),
                    MatchResult.Outcome.LOSE.ordinal(), at);
        }
        env.send(recipient, p);
    }

    /** Whether a seated player lost a match that others won: a WIN is the winners' own; hot-seat play shares it. */
    public boolean lostBy(java.util.UUID player) {
        int seat = mySeat(busSeatOf(player));
        return seat >= 0 && !hotSeat && lastResult != null && lastResult.outcome() == MatchResult.Outcome.WIN
                && (lastResult.winnersMask() & (1 << seat)) == 0;
    }

    /**
     * Outside a match and its results this is the bus index. During them it is the runtime index
     * (0 in hot-seat play), or -1 for a bus seat that is not in the match.
     */
    private int mySeat(int busSeat) {
        if (busSeat < 0) return -1;
        boolean inMatch = phase.running()
                || (phase == BusPhase.RESULTS && lastResult != null);
        if (!inMatch) return busSeat;
        if (hotSeat) return 0;
        int r = runtimeSeatOf(busSeat);
        return r >= 0 ? r : -1;
    }

    /**
     * Builds the shared payload with no seat and the host position. The masks hold one bit per bus
     * seat; scores and ranks, capped at four seats, appear only during results. The countdown
     * field is the lobby wait, the runtime countdown or the results time left, by phase.
     */
    public MatchPhasePayload phasePayload() {
        int bound = 0;
        int ready = 0;
        for (int s = 0; s < seatCount; s++) {
            if (seats[s] != null) {
                bound |= 1 << s;
                if (seats[s].ready) ready |= 1 << s;
            }
        }
        int[] scores = new int[0];
        int[] ranks = new int[0];
        int outcome = -1;
        int best = 0;
        if (phase == BusPhase.RESULTS && lastResult != null) {
            int[] all = lastResult.scores();
            int n = Math.min(all.length, 4);
            scores = java.util.Arrays.copyOf(all, n);
            ranks = ranks(scores, n);
            outcome = lastResult.outcome().ordinal();
            best = newBestMask;
        }
        int countdown = switch (phase) {
            case LOBBY -> lobbyStartsInTicks();
            case COUNTDOWN -> runtime == null ? 0 : runtime.state().countdownTicks();
            case RESULTS -> Math.max(0, phaseTicks);
            default -> 0;
        };
        return new MatchPhasePayload(hostPos, matchId, phase, seatCount, bound, ready, -1,
                ranks, scores, best, countdown, paused, outcome, hostPos);
    }

    /**
     * Sends the control legend and the rule's HUD key and arguments for the game's configured
     * properties.
     */
    private HudLegendPayload legend() {
        return new HudLegendPayload(hostPos, game.control().legend(game.controlProps()),
                game.rule().hudLangKey(), game.rule().hudArgs(game.ruleProps()));
    }

    private int busSeatOf(java.util.UUID player) {
        for (int s = 0; s < seatCount; s++) {
            if (seats[s] != null && seats[s].playerUuid.equals(player)) return s;
        }
        return -1;
    }

    private int boundCount() {
        int n = 0;
        for (int s = 0; s < seatCount; s++) if (seats[s] != null) n++;
        return n;
    }

    private int lowestBoundSeat() {
        for (int s = 0; s < seatCount; s++) if (seats[s] != null) return s;
        return -1;
    }

    private static int[] scoresOf(ArcadeRuntime rt) {
        int[] scores = new int[rt.state().seatCount()];
        for (int s = 0; s < scores.length; s++) scores[s] = rt.state().score(s);
        return scores;
    }

    /**
     * Competition ranking: 1 plus the number of strictly higher scores, so ties share a rank, and
     * missing scores count as 0. Example: scores {5,9,5} give ranks {2,1,2}.
     */
    static int[] ranks(int[] scores, int count) {
        int[] ranks = new int[count];
        for (int s = 0; s < count; s++) {
            int score = s < scores.length ? scores[s] : 0;
            int better = 0;
            for (int o = 0; o < count; o++) {
                int other = o < scores.length ? scores[o] : 0;
                if (other > score) better++;
            }
            ranks[s] = better + 1;
        }
        return ranks;
    }
}
