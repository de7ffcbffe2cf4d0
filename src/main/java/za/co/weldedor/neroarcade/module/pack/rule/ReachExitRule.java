package za.co.weldedor.neroarcade.module.pack.rule;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.RuleModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Win condition: reach the board's exit. The rule owns the exit placement —
 * at match start it writes one exit at (nearest open cell to) the cell
 * diagonally/axis-opposite the first seat's spawn: open, or locked when
 * {@code needs_key} is on, which lifts only once no {@link ModuleFlag#IS_KEY}
 * chip remains.
 *
 * <p>Every alive pawn standing ON an open exit cell wins.
 */
public final class ReachExitRule implements RuleModule {

	public static final ReachExitRule INSTANCE = new ReachExitRule();

	private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "rule/reach_exit");

	private static final List<PropertySpec> PROPERTIES = List.of(
		PropertySpec.bool("needs_key", false),
		PropertySpec.integer("lives", 3, 1, 9));

	private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.PLACES_EXIT, ModuleFlag.NEEDS_KEY);

	private ReachExitRule() {
	}

	@Override
	public Identifier id() {
		return ID;
	}

	@Override
	public List<PropertySpec> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<ModuleFlag> flags() {
		return FLAGS;
	}

	@Override
	public Object[] effectArgs(PropertyValues props) {
		return new Object[] {
			Component.translatable(langKey() + (props.getBool("needs_key") ? ".locked" : ".open")),
			props.getInt("lives")};
	}

	@Override
	public int[] hudArgs(PropertyValues props) {
		return new int[] {props.getInt("lives")};
	}

	@Override
	public void onMatchStart(ModuleContext ctx) {
		MatchState state = ctx.state();
		ResolvedGame game = ctx.game();
		int lives = ctx.props().getInt("lives");
		for (int seat = 0; seat < state.seatCount(); seat++) {
			state.setLives(seat, lives);
		}
		state.setTimerTicks(0);

		// Exit goes opposite the first seat's spawn: one-axis pawns get the
		// opposite column on the same row; other boards get the diagonal flip.
		int w = state.width();
		int h = state.height();
		int[] s = game.arena().spawnCell(ctx.withProps(game.arenaProps(), 0), 0);
		int tx;
		int ty;
		if (game.flags(ModuleType.PAWN).contains(ModuleFlag.ONE_AXIS)) {
			tx = s[0] < w / 2 ? w - 2 : 1;
			ty = s[1];
		}
		else {
			tx = w - 1 - s[0];
			ty = h - 1 - s[1];
		}
		int[] exit = nearestOpen(state, tx, ty);
		if (exit != null) {
			state.setCell(exit[0], exit[1], ctx.props().getBool("needs_key") ? (byte) 4 : (byte) 3);
		}
	}

	@Override
	public RuleOutcome evaluate(ModuleContext ctx) {
		MatchState state = ctx.state();
		// Unlock condition: no key chip left on the board.
		if (anyLocked(state) && !anyKeyLeft(state, ctx.game())) {
			unlockAll(state);
		}
		int mask = 0;
		for (int seat = 0; seat < state.seatCount(); seat++) {
			if (!state.seatAlive(seat)) {
				continue;
			}
			int id = state.pawnId(seat);
			if (id < 0 || !state.exists(id)) {
				continue;
			}
			int cx = state.get(id, 2) >> 8;
			int cy = state.get(id, 3) >> 8;
			if (state.cell(cx, cy) == 3) {
				mask |= 1 << seat;
			}
		}
		if (mask != 0) {
			state.setWinners(mask);
			return RuleOutcome.WIN;
		}
		if (state.aliveSeatMask() == 0) {
			state.setWinners(0);
			return RuleOutcome.LOSE;
		}
		return RuleOutcome.CONTINUE;
	}

	/** Nearest open cell by Chebyshev rings — the exit may not land in a wall. */
	static int[] nearestOpen(MatchState state, int tx, int ty) {
		int w = state.width();
		int h = state.height();
		int max = Math.max(w, h);
		for (int r = 0; r <= max; r++) {
			for (int dy = -r; dy <= r; dy++) {
				for (int dx = -r; dx <= r; dx++) {
					if (Math.max(Math.abs(dx), Math.abs(dy)) != r) {
						continue;
					}
					int x = tx + dx;
					int y = ty + dy;
					if (x < 0 || y < 0 || x >= w || y >= h) {
						continue;
					}
					byte c = state.cell(x, y);
					if (c == 0 || c == 5) {
						return new int[] {x, y};
					}
				}
			}
		}
		return null;
	}

	private static boolean anyLocked(MatchState state) {
		for (int y = 0; y < state.height(); y++) {
			for (int x = 0; x < state.width(); x++) {
				if (state.cell(x, y) == 4) {
					return true;
				}
			}
		}
		return false;
	}

	private static void unlockAll(MatchState state) {
		for (int y = 0; y < state.height(); y++) {
			for (int x = 0; x < state.width(); x++) {
				if (state.cell(x, y) == 4) {
					state.setCell(x, y, (byte) 3);
				}
			}
		}
	}

	private static boolean anyKeyLeft(MatchState state, ResolvedGame game) {
		for (int i = 0; i < state.entityCount(); i++) {
			int id = state.entityIdAt(i);
			if (state.get(id, 1) == EntityKind.PICKUP.ordinal()
				&& game.flags(ModuleType.PICKUP, state.tag(id)).contains(ModuleFlag.IS_KEY)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String genreTag() {
		return "escape";
	}
}
