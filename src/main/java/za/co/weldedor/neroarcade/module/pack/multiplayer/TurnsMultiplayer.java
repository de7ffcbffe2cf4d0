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
 * Hotseat: a rotating clock hands the turn to the next alive seat; seats out
 * of turn have their body removed.
 */
public final class TurnsMultiplayer implements MultiplayerModule {
    public static final TurnsMultiplayer INSTANCE = new TurnsMultiplayer();

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "multiplayer/turns");
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("seats", 2, 2, 4),
            PropertySpec.integer("turn_seconds", 30, 10, 120));

    private TurnsMultiplayer() {}

    @Override public Identifier id() { return ID; }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return Set.of(ModuleFlag.MULTI_SEAT_ONLY); }

    @Override public Object[] effectArgs(PropertyValues props) {
        return new Object[] { props.getInt("seats"), props.getInt("turn_seconds") };
    }

    @Override public int seats(PropertyValues props) { return props.getInt("seats"); }

    @Override
    public SeatLayout layout(ModuleContext ctx) {
        return SeatLayout.shared(ctx.state().seatCount(),
                ctx.state().width(), ctx.state().height());
    }

    @Override public boolean sharesLives(PropertyValues props) { return false; }

    @Override
    public int activeSeatMask(ModuleContext ctx) {
        MatchState state = ctx.state();
        return activeMask(state.tick(), state.aliveSeatMask(), ctx.props().getInt("turn_seconds"));
    }

    /** The rotating turn clock in one place: which alive seat's body is live on a tick. */
    public static int activeMask(int tick, int alive, int turnSeconds) {
        int n = Integer.bitCount(alive);
        if (n == 0) {
            return 0;
        }
        int turnTicks = Math.max(1, turnSeconds * 20);
        int slot = Math.max(0, tick) / turnTicks % n;
        // Walk the alive bits (ascending order) and return the slot-th one.
        int rest = alive;
        for (int i = 0; i < slot; i++) {
            rest &= rest - 1;
        }
        return Integer.lowestOneBit(rest);
    }

    /**
     * Out-of-turn pawns are removed, and a seat whose turn arrives while
     * bodiless and not waiting on a respawn timer gets a fresh body from the
     * game's pawn module.
     */
    @Override
    public void afterTick(ModuleContext ctx) {
        MatchState state = ctx.state();
        int active = activeSeatMask(ctx);
        ModuleContext pawnCtx = null; // one allocation only if someone needs a body
        for (int seat = 0; seat < state.seatCount(); seat++) {
            if (!state.seatAlive(seat)) {
                continue;
            }
            int pawn = state.pawnId(seat);
            boolean hasBody = pawn >= 0 && state.exists(pawn);
            boolean mySlot = (active & (1 << seat)) != 0;
            if (!mySlot) {
                if (pawn >= 0) {
                    state.removeSeatBody(seat);
                }
            } else if (!hasBody && state.respawnTicks(seat) == 0) {
                if (pawnCtx == null) {
                    pawnCtx = ctx.withProps(ctx.game().pawnProps(), 0);
                }
                ctx.game().pawn().onRespawn(pawnCtx, seat);
            }
        }
    }

    @Override public RuleOutcome resolve(ModuleContext ctx, RuleOutcome fromRule) { return fromRule; }

    @Override public String genreTag() { return "hotseat"; }
}
