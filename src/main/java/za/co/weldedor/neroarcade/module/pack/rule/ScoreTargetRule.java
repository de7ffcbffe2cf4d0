/*
 * Defines a singleton rule module that ends a match once any seat's score reaches the configured
 * target. onMatchStart gives every seat the "lives" property value and zeroes the timer. evaluate
 * then collects all seats at or above the target into a bitmask and records them as winners.
 * Failing that, it reports a loss once no seat is alive. effectArgs and hudArgs both expose target
 * and lives, in that order.
 */
package za.co.weldedor.neroarcade.module.pack.rule;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.RuleModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Win condition: reach the {@code target} score. Every seat at or above the
 * target on the same tick wins.
 */
public final class ScoreTargetRule implements RuleModule {

	public static final ScoreTargetRule INSTANCE = new ScoreTargetRule();

	private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "rule/score_target");

	private static final List<PropertySpec> PROPERTIES = List.of(
		PropertySpec.integer("target", 100, 1, 9999),
		PropertySpec.integer("lives", 3, 1, 9));

	private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.NEEDS_SCORE);

	private ScoreTargetRule() {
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
		// The array order, target then lives, matches hudArgs below.
		return new Object[] {props.getInt("target"), props.getInt("lives")};
	}

	@Override
	public int[] hudArgs(PropertyValues props) {
		return new int[] {props.getInt("target"), props.getInt("lives")};
	}

	@Override
	public void onMatchStart(ModuleContext ctx) {
		MatchState state = ctx.state();
		int lives = ctx.props().getInt("lives");
		for (int seat = 0; seat < state.seatCount(); seat++) {
			state.setLives(seat, lives);
		}
		// The timer is reset to zero, and evaluate never reads it, so a match under this rule has
		// no time limit.
		state.setTimerTicks(0);
	}

	@Override
	public RuleOutcome evaluate(ModuleContext ctx) {
		MatchState state = ctx.state();
		int target = ctx.props().getInt("target");
		// Bit n of the mask is set when seat n has reached the target. For example, target 100
		// with scores 120, 80 and 100 gives mask 0b101, so seats 0 and 2 win together.
		int mask = 0;
		for (int seat = 0; seat < state.seatCount(); seat++) {
			if (state.score(seat) >= target) {
				mask |= 1 << seat;
			}
		}
		// The score check runs before the alive check, so a seat that reaches the target wins even
		// on the tick it loses its last life.
		if (mask != 0) {
			state.setWinners(mask);
			return RuleOutcome.WIN;
		}
		// With nobody at the target and no seat alive, the winners are cleared to 0 and the match
		// is lost.
		if (state.aliveSeatMask() == 0) {
			state.setWinners(0);
			return RuleOutcome.LOSE;
		}
		return RuleOutcome.CONTINUE;
	}

	@Override
	public String genreTag() {
		return "score";
	}
}
