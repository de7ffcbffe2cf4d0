package za.co.weldedor.neroarcade.client.match;

/**
 * Render-time interpolation between the two snapshots in hand.
 *
 * <p>Integer-only, because the values being blended are fixed-point. Time is fixed
 * point too (tick {@code <<} 8), so this works at any frame rate.
 *
 * <p>{@link #partial} goes 0..256 across the gap between the two snapshots.
 * Interpolation alone adds latency, which is why the local seat is predicted instead.
 */
public final class Interpolation {
	/** Fixed-point scale: 256 units. */
	public static final int ONE = 256;

	/**
	 * Where interpolation gives up and jumps to the nearer end instead: a larger
	 * move is treated as a teleport rather than dragged across the screen.
	 */
	public static final int SNAP_UNITS = 512;

	private Interpolation() {
	}

	/** Linear blend from {@code from} to {@code to} at {@code partial} (0..{@link #ONE}). */
	public static int lerp(int from, int to, int partial) {
		final int p = Math.max(0, Math.min(ONE, partial));
		if (Math.abs(to - from) > SNAP_UNITS) {
			return p >= ONE / 2 ? to : from;
		}
		return from + (((to - from) * p) >> 8);
	}

	/**
	 * How far past the latest snapshot's arrival the clock sits, scaled by the gap
	 * between the two snapshots and clamped to 0..{@link #ONE}.
	 *
	 * <p>{@code now} is fixed point, tick {@code <<} 8.
	 */
	public static int partial(long now, long previousArrival, long latestArrival) {
		final long gap = Math.max(1, latestArrival - previousArrival);
		final long since = now - (latestArrival << 8);
		if (since <= 0) {
			return 0;
		}
		return (int) Math.min(ONE, since / gap);
	}
}
