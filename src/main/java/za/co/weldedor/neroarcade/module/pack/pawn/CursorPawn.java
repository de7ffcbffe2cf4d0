package za.co.weldedor.neroarcade.module.pack.pawn;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleDefaults;
import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * The default avatar. The seat controls a free-moving cursor at
 * {@code speed} (1..5): directional input steers directly. When the
 * control is buttons-only the cursor instead keeps travelling in its
 * current direction: A reverses it and holding B stops it in place.
 */
public final class CursorPawn implements PawnModule {
    public static final CursorPawn INSTANCE = new CursorPawn();

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("speed", 3, 1, 5));

    /** Velocity (8.8) = speed * 64. */
    public static final int UNITS_PER_SPEED = GridStep.UNITS_PER_SPEED;

    private CursorPawn() {}

    @Override public Identifier id() { return ModuleDefaults.PAWN; }

    @Override public List<PropertySpec> properties() { return PROPERTIES; }

    @Override public Set<ModuleFlag> flags() { return Set.of(); }

    @Override
    public void spawn(ModuleContext ctx, int seat, int cellX, int cellY) {
        MatchState state = ctx.state();
        int id = state.spawn(EntityKind.PAWN, GridStep.centre(cellX), GridStep.centre(cellY),
                seat, 0);
        state.setPawnId(seat, id);
        if (id >= 0 && GridStep.buttonsOnly(ctx)) {
            // Buttons-only cursors start facing right.
            state.setAux(id, GridStep.withDir(state.aux(id), GridStep.RIGHT));
        }
    }

    @Override
    public void applyInput(ModuleContext ctx, int seat, Intent intent) {
        MatchState state = ctx.state();
        int id = state.pawnId(seat);
        int speed = GridStep.speed(state, seat, ctx.props().getInt("speed"));
        if (GridStep.buttonsOnly(ctx)) {
            int aux = state.aux(id);
            int dir = GridStep.dir(aux);
            if (intent.aPressed()) {
                dir = GridStep.reverse(dir); // A = about-face in place
                state.setAux(id, GridStep.withDir(aux, dir));
            }
            // Held-direction travel: B stops in place; touching a wall or
            // solid halts the cursor rather than reversing it.
            int value = intent.b() ? 0 : speed * UNITS_PER_SPEED;
            state.set(id, 4, GridStep.dx(dir) * value);
            state.set(id, 5, GridStep.dy(dir) * value);
            return;
        }
        state.set(id, 4, intent.moveX() * speed * UNITS_PER_SPEED);
        state.set(id, 5, intent.moveY() * speed * UNITS_PER_SPEED);
    }

    @Override
    public void tick(ModuleContext ctx, int seat) {
        MatchState state = ctx.state();
        int id = state.pawnId(seat);
        int x = state.get(id, 2);
        int y = state.get(id, 3);
        x = GridStep.move(state, x, y, state.get(id, 4), true);
        y = GridStep.move(state, x, y, state.get(id, 5), false);
        state.set(id, 2, x);
        state.set(id, 3, y);
        GridStep.moveProjectiles(state, seat);
        GridStep.voidCheck(state, seat);
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[]{props.getInt("speed")};
    }

    @Override public String genreTag() { return "move"; }
}
