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
 * Win condition: be the last one standing. With two or more undropped seats,
 * the single alive seat wins and no alive seat at all is a draw.
 *
 * <p>Once only one undropped seat remains, that seat takes the win if it is
 * still alive when the {@code solo_seconds} timer runs out.
 */
public final class LastStandingRule implements RuleModule {

	public static final LastStandingRule INSTANCE = new LastStandingRule();

	private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "rule/last_standing");

	private static final List<PropertySpec> PROPERTIES = List.of(
		PropertySpec.integer("lives", 1, 1, 9),
		PropertySpec.integer("solo_seconds", 60, 10, 600));

	private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.MULTI_SEAT_ONLY);

	private LastStandingRule() {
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
		return new Object[] {props.getInt("lives")};
	}

	@Override
	public int[] hudArgs(PropertyValues props) {
		return new int[] {props.getInt("lives")};
	}

	@Override
	public void onMatchStart(ModuleContext ctx) {
		MatchState state = ctx.state();
		int lives = ctx.props().getInt("lives");
		for (int seat = 0; seat < state.seatCount(); seat++) {
			state.setLives(seat, lives);
		}
		// Solo countdown only runs while it is actually solo.
		state.setTimerTicks(state.seatCount() == 1 ? soloTicks(ctx) : 0);
	}

	@Override
	public RuleOutcome evaluate(ModuleContext ctx) {
		MatchState state = ctx.state();
		int dropped = state.droppedSeatMask();
		int undropped = state.seatCount() - Integer.bitCount(dropped);
		if (undropped <= 1) {
			// Solo: the last undropped seat takes the win once the solo clock
			// runs out, as long as it is still alive.
			int alive = state.aliveSeatMask() & ~dropped;
			if (alive == 0) {
				state.setWinners(0);
				return RuleOutcome.LOSE;
			}
			if (state.timerTicks() == 0) {
				state.setWinners(alive);
				return RuleOutcome.WIN;
			}
			return RuleOutcome.CONTINUE;
		}
		// One seat alive wins; zero survivors draw.
		int alive = state.aliveSeatMask();
		if (Integer.bitCount(alive) == 1) {
			state.setWinners(alive);
			return RuleOutcome.WIN;
		}
		if (alive == 0) {
			state.setWinners(0);
			return RuleOutcome.DRAW;
		}
		return RuleOutcome.CONTINUE;
	}

	@Override
	public void onSeatDropped(ModuleContext ctx, int seat) {
		MatchState state = ctx.state();
		int undropped = state.seatCount() - Integer.bitCount(state.droppedSeatMask());
		if (undropped == 1) { // just became solo
			state.setTimerTicks(soloTicks(ctx));
		}
	}

	private static int soloTicks(ModuleContext ctx) {
		return ctx.props().getInt("solo_seconds") * 20;
	}

	@Override
	public String genreTag() {
		return "survive";
	}
}
