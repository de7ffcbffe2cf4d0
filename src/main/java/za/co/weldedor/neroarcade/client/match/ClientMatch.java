package za.co.weldedor.neroarcade.client.match;

import java.util.Optional;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.client.screen.EntityPositions;
import za.co.weldedor.neroarcade.client.screen.SpriteMap;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.network.HudLegendPayload;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.SeatInput;
import za.co.weldedor.neroarcade.runtime.net.SnapshotCodec;

/**
 * The client's picture of one cabinet.
 *
 * <p>Fed by snapshots and {@link MatchPhasePayload}, it holds the two
 * most recent state snapshots, a {@link LocalPrediction} for the local seat, and
 * the phase and legend cache. Rendering asks for
 * {@link #positions} and gets an {@link EntityPositions} that interpolates the snapshots and
 * replaces the local seat's entities with the predicted ones.
 *
 * <p>It is plain objects and numbers and never touches the world.
 */
public final class ClientMatch {
	/**
	 * Hook for what accompanies state: sound, banners, the countdown.
	 */
	public interface Events {
		Events NONE = new Events() {
		};

		default void phaseChanged(ClientMatch match, @Nullable BusPhase from, BusPhase to) {
		}

		default void scored(ClientMatch match, int delta) {
		}

		default void hit(ClientMatch match) {
		}

		default void timerSecond(ClientMatch match, int secondsLeft) {
		}
	}

	private final BlockPos host;

	private int matchId = Integer.MIN_VALUE;
	@Nullable
	private MatchPhasePayload phase;
	@Nullable
	private HudLegendPayload legend;
	private long legendSince;
	private long phaseSince;
	private long phaseArrival;

	@Nullable
	private MatchState previous;
	@Nullable
	private MatchState latest;
	private long previousArrival;
	private long latestArrival;

	@Nullable
	private ResolvedGame game;
	private SpriteMap map = SpriteMap.DEFAULT;

	@Nullable
	private LocalPrediction prediction;

	private int lastScore = Integer.MIN_VALUE;
	private int lastLives = Integer.MIN_VALUE;
	private int lastTimerSecond = Integer.MIN_VALUE;

	/** When the server last spoke about this cabinet, for eviction. */
	private long lastSeen;

	/** Reused per frame so a render pass allocates nothing. */
	private final Positions positions = new Positions();

	public ClientMatch(BlockPos host) {
		this.host = host.immutable();
	}

	public BlockPos host() {
		return host;
	}

	public int matchId() {
		return matchId;
	}

	@Nullable
	public MatchPhasePayload phase() {
		return phase;
	}

	public BusPhase busPhase() {
		return phase == null ? BusPhase.IDLE : phase.phase();
	}

	public int mySeat() {
		return phase == null ? -1 : phase.mySeat();
	}

	public boolean seated() {
		return mySeat() >= 0;
	}

	public BlockPos seatAt() {
		return phase == null ? host : phase.seatAt();
	}

	@Nullable
	public HudLegendPayload legend() {
		return legend;
	}

	public long legendSince() {
		return legendSince;
	}

	public long phaseSince() {
		return phaseSince;
	}

	public long phaseArrival() {
		return phaseArrival;
	}

	@Nullable
	public MatchState latest() {
		return latest;
	}

	public long lastSeen() {
		return lastSeen;
	}

	@Nullable
	public ResolvedGame game() {
		return game;
	}

	public SpriteMap spriteMap() {
		return map;
	}

	@Nullable
	public LocalPrediction prediction() {
		return prediction;
	}

	/** Attach the resolved engine. Changing it swaps the sprite map and rebuilds prediction. */
	public void setGame(@Nullable ResolvedGame resolved) {
		if (resolved == this.game) {
			return;
		}
		this.game = resolved;
		this.map = SpriteMap.of(resolved);
		refreshPrediction();
	}

	/**
	 * Apply a phase update. A new match id resets the match state; a phase change
	 * is reported to {@code events}.
	 */
	public void onPhase(MatchPhasePayload payload, long now, Events events) {
		this.lastSeen = now;
		final BusPhase before = phase == null ? null : phase.phase();

		// A new match id means the local state is from the previous one.
		if (payload.matchId() != matchId) {
			startMatch(payload.matchId());
		}

		final int seatBefore = mySeat();
		this.phase = payload;
		this.phaseArrival = now;

		if (before != payload.phase()) {
			this.phaseSince = now;
			events.phaseChanged(this, before, payload.phase());
		}
		if (seatBefore != mySeat()) {
			refreshPrediction();
		}
	}

	/**
	 * The local player stood up: stop predicting for the seat.
	 *
	 * <p>The match itself is kept.
	 */
	public void forgetSeat() {
		if (phase != null && phase.mySeat() >= 0) {
			this.phase = phase.forSeat(-1);
			refreshPrediction();
		}
	}

	public void onLegend(HudLegendPayload payload, long now) {
		this.lastSeen = now;
		this.legend = payload;
		this.legendSince = now;
	}

	/**
	 * Apply an authoritative snapshot, rejecting anything that fails to decode.
	 *
	 * @return whether it applied
	 */
	public boolean onSnapshot(int snapshotMatchId, byte[] body, long now, Events events) {
		this.lastSeen = now;
		if (snapshotMatchId != matchId) {
			startMatch(snapshotMatchId);
		}

		final Optional<MatchState> decoded;
		try {
			decoded = SnapshotCodec.decode(body, latest);
		} catch (RuntimeException malformed) {
			return false;
		}
		if (decoded.isEmpty()) {
			return false;
		}

		this.previous = latest;
		this.previousArrival = latestArrival;
		this.latest = decoded.get();
		this.latestArrival = now;

		// An interpolation window with no width would fall straight onto the latest.
		if (previous == null) {
			this.previousArrival = now - 2;
		}

		if (prediction != null) {
			prediction.onSnapshot(latest);
		}

		watchOwnSeat(events);
		return true;
	}

	/**
	 * Per-tick advance: step the local prediction with this tick's input.
	 */
	public void tick(SeatInput myInput) {
		if (prediction != null && latest != null) {
			prediction.tick(myInput);
		}
	}

	/** Interpolated positions, with the local seat's entities taken from prediction. */
	public EntityPositions positions(long nowFp) {
		positions.partial = Interpolation.partial(nowFp, previousArrival, latestArrival);
		return positions;
	}

	private void startMatch(int id) {
		this.matchId = id;
		this.previous = null;
		this.latest = null;
		this.lastScore = Integer.MIN_VALUE;
		this.lastLives = Integer.MIN_VALUE;
		this.lastTimerSecond = Integer.MIN_VALUE;
		refreshPrediction();
	}

	private void refreshPrediction() {
		final int seat = mySeat();
		final ResolvedGame resolved = this.game;
		this.prediction = seat >= 0 && resolved != null ? new LocalPrediction(resolved, seat) : null;
		if (prediction != null && latest != null) {
			prediction.onSnapshot(latest);
		}
	}

	private void watchOwnSeat(Events events) {
		final MatchState state = latest;
		final int seat = mySeat();
		if (state == null || seat < 0 || seat >= state.seatCount()) {
			return;
		}

		final int score = state.score(seat);
		final int lives = state.lives(seat);

		if (lastScore != Integer.MIN_VALUE && score > lastScore) {
			events.scored(this, score - lastScore);
		}
		if (lastLives != Integer.MIN_VALUE && lives < lastLives) {
			events.hit(this);
		}
		this.lastScore = score;
		this.lastLives = lives;

		// Only announce a countdown second the player actually watched tick down into.
		final int timer = state.timerTicks();
		final int second = timer <= 0 ? -1 : (timer + 19) / 20;
		if (second != lastTimerSecond
				&& second >= 1
				&& second <= 5
				&& lastTimerSecond != Integer.MIN_VALUE) {
			events.timerSecond(this, second);
		}
		this.lastTimerSecond = second;
	}

	/** Interpolation + the local seat's predicted entities, behind one seam. */
	private final class Positions implements EntityPositions {
		int partial;

		@Override
		public int x(MatchState state, int id) {
			final LocalPrediction p = prediction;
			if (p != null && p.owns(state, id)) {
				return p.x(id);
			}
			final MatchState before = previous;
			final int now = state.get(id, 2);
			return before == null || !before.exists(id)
					? now
					: Interpolation.lerp(before.get(id, 2), now, partial);
		}

		@Override
		public int y(MatchState state, int id) {
			final LocalPrediction p = prediction;
			if (p != null && p.owns(state, id)) {
				return p.y(id);
			}
			final MatchState before = previous;
			final int now = state.get(id, 3);
			return before == null || !before.exists(id)
					? now
					: Interpolation.lerp(before.get(id, 3), now, partial);
		}
	}
}
