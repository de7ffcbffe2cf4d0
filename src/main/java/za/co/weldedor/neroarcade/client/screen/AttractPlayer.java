package za.co.weldedor.neroarcade.client.screen;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntime;
import za.co.weldedor.neroarcade.runtime.MatchPhase;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.Replay;
import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The attract loop of a cabinet with a shipped recording: the title page, the recording
 * played through {@link ArcadeRuntime} with its seed and inputs, the last board held under
 * GAME OVER, then the high scores; and again. Pure, advanced once per client tick.
 */
public final class AttractPlayer {
	/** The pages of the loop, in order. */
	public enum Phase { TITLE, PLAY, HOLD, SCORES }

	/** The title page's length: the title part of {@link ScreenRenderer#ATTRACT_TICKS}. */
	private static final int TITLE_TICKS = 40;
	/** The finished board holds this long, as a bench preview's does. */
	private static final int HOLD_TICKS = 40;
	/** The score page's length: the score part of {@link ScreenRenderer#ATTRACT_TICKS}. */
	private static final int SCORES_TICKS = 20;

	private final ResolvedGame game;
	private final Replay replay;
	/** The inputs each seat holds; a change holds until the seat's next change. */
	private final SeatInput[] held = new SeatInput[4];
	private ArcadeRuntime runtime;
	/** The next recorded change to apply. */
	private int next;
	private Phase phase = Phase.TITLE;
	private int ticksInPhase;

	private AttractPlayer(ResolvedGame game, Replay replay) {
		this.game = game;
		this.replay = replay;
		restart();
	}

	/** A player for the recording, or null when its cartridge does not validate or start. */
	@Nullable
	public static AttractPlayer of(Replay replay) {
		try {
			return new AttractPlayer(CartridgeValidator.validate(replay.gameDef()), replay);
		} catch (ValidationError | RuntimeException e) {
			return null;
		}
	}

	/** A fresh run of the recording, played past its countdown so the first shown tick moves. */
	private void restart() {
		runtime = new ArcadeRuntime(game, ArcadeRuntime.newState(game, replay.seats()), null);
		runtime.start(replay.seed());
		Arrays.fill(held, SeatInput.NONE);
		next = 0;
		int guard = 0;
		while (runtime.state().phase() == MatchPhase.COUNTDOWN && guard++ < 200) {
			step();
		}
	}

	/** One recorded step: the changes due at it, then the runtime. */
	private void step() {
		List<Replay.Change> changes = replay.inputs();
		for (; next < changes.size() && changes.get(next).step() <= runtime.steps(); next++) {
			held[changes.get(next).seat()] = new SeatInput(changes.get(next).input());
		}
		runtime.step(held);
	}

	public void advance() {
		ticksInPhase++;
		switch (phase) {
			case TITLE -> {
				if (ticksInPhase >= TITLE_TICKS) {
					enter(Phase.PLAY);
				}
			}
			case PLAY -> {
				try {
					if (runtime.result().isEmpty()) {
						step();
					}
				} catch (RuntimeException e) {
					// a broken recording ends the demo where it broke, not the renderer
					enter(Phase.HOLD);
					return;
				}
				if (runtime.result().isPresent()) {
					enter(Phase.HOLD);
				}
			}
			case HOLD -> {
				if (ticksInPhase >= HOLD_TICKS) {
					enter(Phase.SCORES);
				}
			}
			case SCORES -> {
				if (ticksInPhase >= SCORES_TICKS) {
					restart();
					enter(Phase.TITLE);
				}
			}
		}
	}

	private void enter(Phase next) {
		phase = next;
		ticksInPhase = 0;
	}

	/** Whether the page shows the match: while it plays and while it holds. */
	public boolean showsMatch() {
		return phase == Phase.PLAY || phase == Phase.HOLD;
	}

	/** The recording's match; during the title page, the next run waiting to play. */
	public MatchState state() {
		return runtime.state();
	}

	public Phase phase() {
		return phase;
	}

	public int ticksInPhase() {
		return ticksInPhase;
	}
}
