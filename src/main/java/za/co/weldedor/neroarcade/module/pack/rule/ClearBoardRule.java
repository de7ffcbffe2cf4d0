package za.co.weldedor.neroarcade.module.pack.rule;

import java.util.List;
import java.util.Set;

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
 * Win condition: every *clearable* chip (flagged {@link ModuleFlag#CLEARABLE})
 * is eaten before the {@code seconds} timer runs out. Chips without that flag
 * do not block the win.
 *
 * <p>Boards with NO clearable chip type at all would otherwise win for everyone
 * on tick one, so such a match degrades to survive-the-timer instead: the clock
 * runs out and the remaining seats take it.
 */
public final class ClearBoardRule implements RuleModule {

	public static final ClearBoardRule INSTANCE = new ClearBoardRule();

	private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "rule/clear_board");

	private static final List<PropertySpec> PROPERTIES = List.of(
		PropertySpec.integer("lives", 3, 1, 9),
		PropertySpec.integer("seconds", 120, 10, 600));

	private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.NEEDS_CLEARABLE);

	private ClearBoardRule() {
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
		return new Object[] {props.getInt("seconds"), props.getInt("lives")};
	}

	@Override
	public int[] hudArgs(PropertyValues props) {
		return new int[] {props.getInt("seconds"), props.getInt("lives")};
	}

	@Override
	public void onMatchStart(ModuleContext ctx) {
		MatchState state = ctx.state();
		state.setTimerTicks(ctx.props().getInt("seconds") * 20);
		int lives = ctx.props().getInt("lives");
		for (int seat = 0; seat < state.seatCount(); seat++) {
			state.setLives(seat, lives);
		}
	}

	@Override
	public RuleOutcome evaluate(ModuleContext ctx) {
		MatchState state = ctx.state();
		ResolvedGame game = ctx.game();

		if (state.aliveSeatMask() == 0) {
			state.setWinners(0);
			return RuleOutcome.LOSE;
		}

		if (!hasClearableChip(game)) {
			if (state.timerTicks() == 0) {
				state.setWinners(state.aliveSeatMask());
				return RuleOutcome.WIN;
			}
			return RuleOutcome.CONTINUE;
		}

		if (state.tick() > 0 && liveClearables(state, game) == 0) {
			state.setWinners(state.aliveSeatMask());
			return RuleOutcome.WIN;
		}
		if (state.timerTicks() == 0) {
			state.setWinners(0);
			return RuleOutcome.LOSE;
		}
		return RuleOutcome.CONTINUE;
	}

	/** Does the loaded board contain any {@link ModuleFlag#CLEARABLE} chip type? */
	static boolean hasClearableChip(ResolvedGame game) {
		for (int i = 0; i < game.pickups().size(); i++) {
			if (game.flags(ModuleType.PICKUP, i).contains(ModuleFlag.CLEARABLE)) {
				return true;
			}
		}
		return false;
	}

	/** Clearable chips still on the maze. */
	static int liveClearables(MatchState state, ResolvedGame game) {
		int count = 0;
		for (int i = 0; i < state.entityCount(); i++) {
			int id = state.entityIdAt(i);
			if (state.get(id, 1) == EntityKind.PICKUP.ordinal()
				&& game.flags(ModuleType.PICKUP, state.tag(id)).contains(ModuleFlag.CLEARABLE)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String genreTag() {
		return "score";
	}
}
