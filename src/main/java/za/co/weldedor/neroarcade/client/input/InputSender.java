package za.co.weldedor.neroarcade.client.input;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The client half of the input pipeline: turn the player's key state into
 * {@link SeatInput}s, send when it changed or a keep-alive is due, never more
 * than 20 times in any 20 ticks.
 *
 * <p><b>No branch looks at which game is running.</b> This class keeps no list of engines.
 */
public final class InputSender {
	/** Enforced inside {@link #poll} - nothing upstream can breach it. */
	public static final int MAX_PER_SECOND = 20;

	/** Resend the unchanged input after this many quiet ticks. */
	public static final int KEEP_ALIVE_TICKS = 4;

	/** The keep-alive rate that {@link #KEEP_ALIVE_TICKS} gives. */
	public static final int KEEP_ALIVE_HZ = 5;

	/** The rate cap's window, in ticks. */
	public static final int WINDOW_TICKS = 20;

	private final long[] sentAt = new long[MAX_PER_SECOND];

	private int sentCount;
	private int sentHead;

	@Nullable
	private SeatInput last;
	/**
	 * Half of Long.MIN_VALUE makes the first poll a keep-alive without tick - lastSent
	 * overflowing.
	 */
	private long lastSent = Long.MIN_VALUE / 2;
	private int lastMatchId = Integer.MIN_VALUE;

	/**
	 * Decide what to send this tick.
	 *
	 * @param current the key mask translated to a SeatInput, or null if unmapped
	 * @param matchId the match these inputs belong to
	 * @param tick    the current tick
	 * @return the input to send, or null if nothing to send
	 */
	@Nullable
	public SeatInput poll(@Nullable SeatInput current, int matchId, long tick) {
		// Unmapped keys become NONE, so letting go of every key is sent as a change rather than
		// dropped.
		final SeatInput now = current == null ? SeatInput.NONE : current;

		final boolean changed = last == null || !last.equals(now) || matchId != lastMatchId;
		final boolean keepAlive = tick - lastSent >= KEEP_ALIVE_TICKS;

		if (!changed && !keepAlive) {
			return null;
		}
		// A refused send leaves last untouched, so a change still counts as changed and goes out
		// on the first tick the cap allows.
		if (!underCap(tick)) {
			return null;
		}

		record(tick);
		last = now;
		lastSent = tick;
		lastMatchId = matchId;
		return now;
	}

	/** Forget send history (new match, reconnect). */
	public void reset() {
		last = null;
		lastMatchId = Integer.MIN_VALUE;
		sentCount = 0;
		sentHead = 0;
		lastSent = Long.MIN_VALUE / 2;
	}

	/**
	 * Key mask -> simulation input for the current phase. Pure, so it can be tested
	 * without any key mappings loaded.
	 */
	public static SeatInput toInput(int mask, BusPhase phase) {
		int buttons = 0;
		if ((mask & (1 << 0)) != 0) {
			buttons |= SeatInput.UP;
		}
		if ((mask & (1 << 1)) != 0) {
			buttons |= SeatInput.DOWN;
		}
		if ((mask & (1 << 2)) != 0) {
			buttons |= SeatInput.LEFT;
		}
		if ((mask & (1 << 3)) != 0) {
			buttons |= SeatInput.RIGHT;
		}
		if ((mask & (1 << 4)) != 0) {
			buttons |= SeatInput.A;

			// In lobby and results the A button also presses start.
			if (phase == BusPhase.LOBBY || phase == BusPhase.RESULTS) {
				buttons |= SeatInput.START;
			}
		}
		if ((mask & (1 << 5)) != 0) {
			buttons |= SeatInput.B;
		}
		// Aiming rides in the stick axes at full deflection (127).
		final int aimY = (((mask >> 7) & 1) * 127) - (((mask >> 6) & 1) * 127); // bits 6/7: aim up/down
		final int aimX = (((mask >> 9) & 1) * 127) - (((mask >> 8) & 1) * 127); // bits 8/9: aim left/right

		return SeatInput.of(buttons, aimX, aimY);
	}

	private boolean underCap(long tick) {
		if (sentCount < MAX_PER_SECOND) {
			return true;
		}
		// Once the buffer is full, sentHead points at the oldest of the last 20 sends, the slot
		// record overwrites next. With sends at ticks 0 to 19, tick 19 is refused and tick 20 is
		// allowed.
		final long oldest = sentAt[sentHead];
		return tick - oldest >= WINDOW_TICKS;
	}

	private void record(long tick) {
		sentAt[sentHead] = tick;
		sentHead = (sentHead + 1) % MAX_PER_SECOND;
		// The count stops at 20; after that only the head moves.
		sentCount = Math.min(MAX_PER_SECOND, sentCount + 1);
	}
}
