package za.co.weldedor.neroarcade.client.match;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntime;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchPhase;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * Client-side prediction for the player's own seat, and nobody else's.
 *
 * <p>{@link Interpolation} alone shows the local player a stale picture of
 * themselves; prediction runs them ahead of it.
 *
 * <p>Two things are kept here:
 * <ul>
 *   <li>A <b>shadow state</b>, a copy of the latest authoritative state advanced
 *       locally through the real engine, so the local seat moves the frame the key
 *       is pressed.</li>
 *   <li>A <b>misprediction count</b>, only reporting that the shadow has
 *       drifted from the server's. Nothing is ever written back into the
 *       authoritative state.</li>
 * </ul>
 *
 * <p><b>This class has no idea which game it is predicting.</b> It runs whatever
 * {@link ResolvedGame} it is handed through an {@link ArcadeRuntime}.
 */
public final class LocalPrediction {
	/** Ticks we may run ahead of the last authoritative state. */
	public static final int HORIZON = 3;

	/**
	 * The misprediction threshold, in fixed-point units, on either axis.
	 */
	public static final int SNAP_UNITS = Interpolation.ONE;

	private final ResolvedGame game;
	private final int seat;

	/** The most recent inputs, oldest first from the head. */
	private final SeatInput[] ring = new SeatInput[HORIZON];
	private int ringSize;
	private int ringHead;

	/**
	 * Our own pawn as predicted, per tick: {tick, x, y}. A ring of
	 * {@code HORIZON + 1} entries.
	 */
	private final int[] history = new int[(HORIZON + 1) * 3];
	private int historyHead;

	/** The last authoritative state applied, and the predicted state ahead of it. */
	@Nullable
	private MatchState authoritative;

	@Nullable
	private MatchState shadow;

	@Nullable
	private ArcadeRuntime runtime;
	private SeatInput[] inputs = new SeatInput[0];

	private int ahead;

	/** Times the shadow disagreed with the server by more than {@link #SNAP_UNITS}. */
	private int snaps;

	public LocalPrediction(ResolvedGame game, int seat) {
		this.game = game;
		this.seat = seat;
		java.util.Arrays.fill(history, Integer.MIN_VALUE);
	}

	public int seat() {
		return seat;
	}

	public int ahead() {
		return ahead;
	}

	public int snaps() {
		return snaps;
	}

	/**
	 * Whether a predicted position is far enough from the true one to count as a misprediction.
	 */
	public static boolean shouldSnap(int predictedX, int predictedY, int trueX, int trueY) {
		return Math.abs(predictedX - trueX) > SNAP_UNITS || Math.abs(predictedY - trueY) > SNAP_UNITS;
	}

	/**
	 * Accept a fresh authoritative state and re-predict the recent inputs on
	 * top of it.
	 */
	public void onSnapshot(MatchState state) {
		this.authoritative = state;

		// On a misprediction, count it and drop the buffered inputs instead of replaying them.
		if (mispredicted(state)) {
			snaps++;
			ringSize = 0;
		}

		rebuild();
		// Replay the buffered inputs on the fresh shadow, oldest first.
		final int start = Math.floorMod(ringHead - ringSize, HORIZON);
		for (int i = 0; i < ringSize; i++) {
			advance(ring[(start + i) % HORIZON]);
		}
	}

	/**
	 * Advance one tick with {@code input}.
	 *
	 * @return whether a predicted step happened (false at the horizon, outside
	 *         play, or when there is no state to predict from)
	 */
	public boolean tick(SeatInput input) {
		final SeatInput in = input == null ? SeatInput.NONE : input;

		// Record before advancing so the next snapshot can replay it.
		ring[ringHead] = in;
		ringHead = (ringHead + 1) % HORIZON;
		ringSize = Math.min(HORIZON, ringSize + 1);

		return advance(in);
	}

	/** Did our own pawn predict differently to the authoritative truth? */
	private boolean mispredicted(MatchState truth) {
		final int pawn = truth.pawnId(seat);
		if (pawn < 0 || !truth.exists(pawn)) {
			return false;
		}
		// Find our prediction of exactly this tick. If we never made one
		// we have nothing to have gotten wrong.
		for (int i = 0; i <= HORIZON; i++) {
			final int base = i * 3;
			if (history[base] == truth.tick()) {
				return shouldSnap(history[base + 1], history[base + 2], truth.get(pawn, 2),
						truth.get(pawn, 3));
			}
		}
		return false;
	}

	private boolean advance(SeatInput input) {
		final MatchState predicted = shadow;
		if (runtime == null || predicted == null || ahead >= HORIZON) {
			return false;
		}
		if (predicted.phase() != MatchPhase.PLAYING) {
			return false;
		}

		final int seats = predicted.seatCount();
		if (inputs.length != seats) {
			inputs = new SeatInput[seats];
		}
		java.util.Arrays.fill(inputs, SeatInput.NONE);
		if (seat >= 0 && seat < seats) {
			inputs[seat] = input;
		}

		runtime.step(inputs);
		ahead++;
		remember(predicted);
		return true;
	}

	private void remember(MatchState predicted) {
		final int pawn = predicted.pawnId(seat);
		if (pawn < 0 || !predicted.exists(pawn)) {
			return;
		}
		final int base = historyHead * 3;
		history[base] = predicted.tick();
		history[base + 1] = predicted.get(pawn, 2);
		history[base + 2] = predicted.get(pawn, 3);
		historyHead = (historyHead + 1) % (HORIZON + 1);
	}

	/**
	 * Rebuild the shadow from the authoritative state. A copy, so the interpolation window is
	 * untouched.
	 */
	private void rebuild() {
		final MatchState base = this.authoritative;
		this.ahead = 0;
		if (base == null) {
			this.shadow = null;
			this.runtime = null;
			return;
		}
		final MatchState copy = base.copy();
		this.shadow = copy;
		// Null sink: the predicted copy reports nothing.
		this.runtime = new ArcadeRuntime(game, copy, null);
	}

	/**
	 * Whether {@code id} in the interpolated state is a pawn or segment of our seat that the
	 * shadow also holds.
	 */
	public boolean owns(MatchState state, int id) {
		final MatchState predicted = shadow;
		if (predicted == null || seat < 0 || !predicted.exists(id) || !state.exists(id)) {
			return false;
		}
		final int kind = state.get(id, 1);
		return (kind == EntityKind.PAWN.ordinal() || kind == EntityKind.SEGMENT.ordinal())
				&& state.get(id, 6) == seat;
	}

	/** The local seat's predicted x — overrides the interpolated one. */
	public int x(int id) {
		final MatchState predicted = shadow;
		return predicted == null ? 0 : predicted.get(id, 2);
	}

	/** The local seat's predicted y — overrides the interpolated one. */
	public int y(int id) {
		final MatchState predicted = shadow;
		return predicted == null ? 0 : predicted.get(id, 3);
	}

	@Nullable
	public MatchState shadow() {
		return shadow;
	}
}
