package za.co.weldedor.neroarcade.client.bench;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.client.screen.SpriteMap;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntime;
import za.co.weldedor.neroarcade.runtime.MatchPhase;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The bench preview's simulation, pure so the drive loop is tested headlessly: a
 * seeded {@link ArcadeRuntime} stepped by a SCRIPTED joypad, so the live board shows the
 * draft actually playing and not a static reading of the validator's opinion. The
 * screen forwards its tick budget here; rendering reads {@link #state()}.
 */
public final class BenchPreview {
    /** Fixed: the same draft previews the same session every time it opens. */
    public static final long SEED = 0x5EED;
    /** At most this many ticks run per advance call. */
    public static final int MAX_STEPS_PER_CALL = 20;
    /** A finished session holds its final board this many ticks, then restarts. */
    public static final int HOLD_TICKS = 40;

    /** The scripted round trip is this many ticks long (see {@link #scripted}). */
    public static final int LAP = 64;

    /** Null while the draft is refused: the live board has no session to show. */
    @Nullable private ResolvedGame game;
    @Nullable private ArcadeRuntime runtime;
    private SpriteMap map = SpriteMap.DEFAULT;
    private int held;
    private int restarts;
    /**
     * Reused across steps to avoid an allocation per tick.
     * Resized only when the session hands in a different seat count.
     */
    private SeatInput[] inputs = new SeatInput[1];

    /** Feed the bench's resolved draft; null means the board has no session. */
    public void setGame(@Nullable ResolvedGame next) {
        // Identity, not equality: handing in the same instance keeps the running session, while
        // any other instance, even an equal one, restarts it.
        if (next == game) {
            return;
        }
        game = next;
        map = SpriteMap.of(next);
        restart();
    }

    /** Start (or restart) the seeded session from countdown. */
    public void restart() {
        held = 0;
        ResolvedGame current = game;
        if (current == null) {
            runtime = null;
            return;
        }
        try {
            ArcadeRuntime fresh = new ArcadeRuntime(current, ArcadeRuntime.newState(current, current.seats()), null);
            fresh.start(SEED);
            // Run past the countdown so the first shown tick moves.
            int guard = 0;
            // The guard caps the warm-up at 200 steps so a countdown that never ends cannot hang
            // the bench; every countdown step feeds the tick-0 script, a held RIGHT.
            while (fresh.state().phase() == MatchPhase.COUNTDOWN && guard++ < 200) {
                fresh.step(inputsFor(fresh.state(), 0));
            }
            runtime = fresh;
            restarts++;
        } catch (RuntimeException e) {
            // An authoring mistake shows as a dead board, never as a dead bench.
            runtime = null;
        }
    }

    /** Advance up to {@code ticks} (clamped), restarting shortly after a finish. @return ticks run. */
    public int advance(int ticks) {
        ArcadeRuntime current = runtime;
        if (current == null) {
            return 0;
        }
        // For example, a request for 50 runs 20 ticks and a negative request runs none.
        int steps = Math.max(0, Math.min(MAX_STEPS_PER_CALL, ticks));
        int ran = 0;
        for (int i = 0; i < steps; i++) {
            if (current.state().phase() == MatchPhase.ENDED) {
                // Ended iterations add to the hold but not to the returned count; at 20 per call,
                // the 40-tick hold runs out on the second call.
                if (++held >= HOLD_TICKS) {
                    restart();
                    // Return at once: restart replaced the runtime, and the local still points at
                    // the finished one.
                    return ran;
                }
                continue;
            }
            try {
                current.step(inputsFor(current.state(), current.state().tick()));
                ran++;
            } catch (RuntimeException e) {
                runtime = null; // one mistake must not recur every tick
                return ran;
            }
        }
        return ran;
    }

    private SeatInput[] inputsFor(MatchState state, int tick) {
        // At least one entry, so seat 0 can always take the script even when the state reports no
        // seats.
        int seats = Math.max(1, state.seatCount());
        if (inputs.length != seats) {
            inputs = new SeatInput[seats];
        }
        // The array is reused, so every seat is reset to idle first; only seat 0 is scripted.
        Arrays.fill(inputs, SeatInput.NONE);
        inputs[0] = scripted(tick);
        return inputs;
    }

    /**
     * The scripted joypad: holds each of four buttons in turn for a 16-tick leg.
     * Deterministic in the tick alone: two previews of one draft agree exactly.
     */
    public static SeatInput scripted(int tick) {
        // floorMod keeps negative ticks in range: tick 70 gives 6, leg 0, RIGHT; tick -1 gives 63,
        // leg 3, UP.
        int side = Math.floorMod(tick, LAP) / 16;
        int button = switch (side) {
            case 0 -> SeatInput.RIGHT;
            case 1 -> SeatInput.DOWN;
            case 2 -> SeatInput.LEFT;
            default -> SeatInput.UP;
        };
        return SeatInput.of(button, 0, 0);
    }

    @Nullable
    public MatchState state() {
        ArcadeRuntime current = runtime;
        return current == null ? null : current.state();
    }

    /** The sprite sources for the draft's own implementations — see {@link SpriteMap}. */
    public SpriteMap spriteMap() {
        return map;
    }

    /** Restarts so far — the demo loops, and a stuck preview would freeze before this counts up. */
    public int restarts() {
        return restarts;
    }
}
