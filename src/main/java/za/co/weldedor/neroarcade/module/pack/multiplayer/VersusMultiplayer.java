/*
 * Supplies the versus multiplayer mode as one shared instance. It has a configurable "seats"
 * property, flags that demand several seats and a runtime opponent, and no shared lives. resolve
 * reinterprets each rule outcome against the match state's alive-seat and winner bitmasks and
 * writes the winners mask before returning. When the rule names several winners, bestScoring
 * narrows them by score.
 */
package za.co.weldedor.neroarcade.module.pack.multiplayer;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.MultiplayerModule;
import za.co.weldedor.neroarcade.module.hook.RuleOutcome;
import za.co.weldedor.neroarcade.module.hook.SeatLayout;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * Versus: the seats compete against each other, with a runtime opponent.
 */
public final class VersusMultiplayer implements MultiplayerModule {
    public static final VersusMultiplayer INSTANCE = new VersusMultiplayer();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "multiplayer/versus");
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("seats", 2, 2, 4));

    private VersusMultiplayer() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() {
        // Both flags are declared here, and runtimeOpponent below also answers true.
        return Set.of(ModuleFlag.MULTI_SEAT_ONLY, ModuleFlag.RUNTIME_OPPONENT);
    }

    @Override public Object[] effectArgs(PropertyValues props) {
        return new Object[] { props.getInt("seats") };
    }

    @Override public int seats(PropertyValues props) { return props.getInt("seats"); }

    @Override
    public SeatLayout layout(ModuleContext ctx) {
        return SeatLayout.shared(ctx.state().seatCount(),
                ctx.state().width(), ctx.state().height());
    }

    @Override public boolean sharesLives(PropertyValues props) { return false; }

    @Override public boolean runtimeOpponent(PropertyValues props) { return true; }

    /**
     * Versus decides who is who: the last seat standing wins, no seat left is
     * a draw, several rule winners narrow to the highest scorer(s), and a rule
     * loss becomes a draw.
     */
    @Override
    public RuleOutcome resolve(ModuleContext ctx, RuleOutcome fromRule) {
        MatchState state = ctx.state();
        return switch (fromRule) {
            case CONTINUE -> {
                // With fewer than two seats the alive checks are skipped. This stops a lone seat
                // from being declared the winner just for being the only one alive.
                if (state.seatCount() < 2) {
                    yield RuleOutcome.CONTINUE; // a duel without an opponent yet
                }
                int alive = state.aliveSeatMask();
                if (alive == 0) {
                    state.setWinners(0);
                    yield RuleOutcome.DRAW;
                }
                // Exactly one bit set means one survivor, and that mask becomes the winners. For
                // example, alive 0b0100 makes seat 2 the winner.
                if (Integer.bitCount(alive) == 1) {
                    state.setWinners(alive);
                    yield RuleOutcome.WIN;
                }
                yield RuleOutcome.CONTINUE;
            }
            case WIN -> {
                int winners = state.winnersMask();
                // Only ties need narrowing. A winners mask with a single bit, or with none, is
                // left as the rule set it.
                if (Integer.bitCount(winners) > 1) {
                    state.setWinners(bestScoring(state, winners));
                }
                yield RuleOutcome.WIN;
            }
            case LOSE -> {
                state.setWinners(0);
                yield RuleOutcome.DRAW;
            }
            // Any other outcome, such as a draw reported by the rule, passes through without
            // touching the winners mask.
            default -> fromRule;
        };
    }

    /** Narrows a seat mask to the seat(s) with the highest score. */
    static int bestScoring(MatchState state, int mask) {
        // Makes two passes: the first finds the top score among masked seats, and the second keeps
        // every masked seat with that score, so tied seats all stay. For example, mask 0b0110 with
        // scores 30 and 10 for seats 1 and 2 gives 0b0010, while 30 and 30 gives 0b0110. Bits at
        // or above seatCount are ignored, and an empty mask yields 0.
        int best = Integer.MIN_VALUE;
        for (int seat = 0; seat < state.seatCount(); seat++) {
            if ((mask & (1 << seat)) != 0 && state.score(seat) > best) {
                best = state.score(seat);
            }
        }
        int out = 0;
        for (int seat = 0; seat < state.seatCount(); seat++) {
            if ((mask & (1 << seat)) != 0 && state.score(seat) == best) {
                out |= 1 << seat;
            }
        }
        return out;
    }

    @Override public String genreTag() { return "versus"; }
}
