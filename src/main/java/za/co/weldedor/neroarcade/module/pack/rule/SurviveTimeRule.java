/*
 * Defines the singleton default rule module, in which seats win by staying alive until a countdown
 * ends. onMatchStart converts the "seconds" property into timer ticks and gives every seat the
 * "lives" value. evaluate checks the alive-seat mask before the timer, so a tick on which every
 * seat is out ends in a loss even if the timer has also reached zero. When the timer reaches zero
 * with seats still alive, exactly those seats become the winners.
 */
package za.co.weldedor.neroarcade.module.pack.rule;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.RuleModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Win condition: outlast the {@code seconds} timer. Seats still alive when it
 * runs out win; if every seat is out first, the match is lost. Its id is
 * {@code ModuleDefaults.RULE}.
 */
public final class SurviveTimeRule implements RuleModule {

	public static final SurviveTimeRule INSTANCE = new SurviveTimeRule();

	private static final List<PropertySpec> PROPERTIES = List.of(
		PropertySpec.integer("seconds", 60, 10, 600),
		PropertySpec.integer("lives", 1, 1, 9));

	private SurviveTimeRule() {
	}

	@Override
	public Identifier id() {
		return ModuleDefaults.RULE;
	}

	@Override
	public List<PropertySpec> properties() {
		return PROPERTIES;
	}

	@Override
	public Set<ModuleFlag> flags() {
		return Set.of(ModuleFlag.SURVIVAL);
	}

	@Override
	public Object[] effectArgs(PropertyValues props) {
		// The array order, seconds then lives, matches hudArgs below.
		return new Object[] {props.getInt("seconds"), props.getInt("lives")};
	}

	@Override
	public int[] hudArgs(PropertyValues props) {
		return new int[] {props.getInt("seconds"), props.getInt("lives")};
	}

	@Override
	public void onMatchStart(ModuleContext ctx) {
		MatchState state = ctx.state();
		// Seconds are multiplied by 20, the game's ticks per second, so the default 60 seconds
		// becomes 1200 timer ticks.
		state.setTimerTicks(ctx.props().getInt("seconds") * 20);
		for (int seat = 0; seat < state.seatCount(); seat++) {
			state.setLives(seat, ctx.props().getInt("lives"));
		}
	}

	@Override
	public RuleOutcome evaluate(ModuleContext ctx) {
		MatchState state = ctx.state();
		// This check must stay ahead of the timer check, or a fully eliminated table at zero ticks
		// would be reported as a win with an empty winner mask.
		if (state.aliveSeatMask() == 0) {
			state.setWinners(0);
			return RuleOutcome.LOSE;
		}
		// Only an exact zero ends the match. Any positive remaining tick count keeps it running.
		if (state.timerTicks() == 0) {
			state.setWinners(state.aliveSeatMask());
			return RuleOutcome.WIN;
		}
		return RuleOutcome.CONTINUE;
	}

	@Override
	public String genreTag() {
		return "survive";
	}
}
