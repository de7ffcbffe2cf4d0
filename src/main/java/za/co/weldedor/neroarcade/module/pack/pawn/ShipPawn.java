package za.co.weldedor.neroarcade.module.pack.pawn;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.Intent;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PawnModule;
import za.co.weldedor.neroarcade.runtime.EntityKind;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * The ship (shoot). Free-floating thrust mechanics with drag and
 * world-wrap, built on {@link GridStep#move} rather than the grid movers.
 * {@code fires=false} disables shooting. Shoots {@code PROJECTILE} entities.
 */
public final class ShipPawn implements PawnModule {

    public static final ShipPawn INSTANCE = new ShipPawn();

    // velocity cap per axis, in sub-cell units (x256 fixed point)
    static final int MAX_VELOCITY = 320;
    // lifetime of a shot, in ticks
    static final int SHOT_TTL = 40;
    // ticks between shots
    static final int COOLDOWN = 10;

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("thrust", 3, 1, 5),
            // per step, light removes 1/16 and heavy 1/8 of the velocity;
            // none leaves it untouched
            PropertySpec.enumeration("drag", "light", "none", "light", "heavy"),
            PropertySpec.bool("fires", true));

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.FIRES);

    private ShipPawn() {}

    @Override public Identifier id() { return Identifier.fromNamespaceAndPath("neroarcade", "pawn/ship"); }
    @Override public List<PropertySpec> properties() { return PROPERTIES; }
    @Override public Set<ModuleFlag> flags() { return FLAGS; }

    @Override
    public void spawn(ModuleContext ctx, int seat, int cellX, int cellY) {
        MatchState s = ctx.state();
        int id = s.spawn(EntityKind.PAWN, GridStep.centre(cellX), GridStep.centre(cellY), seat, 0);
        s.setPawnId(seat, id);
    }

    /**
     * One drag step: the velocity component moves toward zero by the larger of
     * one unit and {@code |v| >> shift}, never crossing past rest;
     * {@code shift < 0} (none) leaves it untouched.
     */
    static int drag(int v, int shift) {
        if (shift < 0 || v == 0) return v;
        int mag = Math.abs(v);
        // Example, shift 4: v=-100 gives -94 (100>>4=6); v=10 gives 9, since the minimum step is
        // 1; v=1 gives 0.
        mag = Math.max(0, mag - Math.max(1, mag >> shift));
        return Integer.signum(v) * mag;
    }

    private static int dragShift(String drag) {
        return switch (drag) {
            case "light" -> 4;
            case "heavy" -> 3;
            default -> -1;
        };
    }

    @Override
    public void applyInput(ModuleContext ctx, int seat, Intent intent) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int aux = s.aux(id);
        int dir = GridStep.dir(aux);
        int vx = s.get(id, 4);
        int vy = s.get(id, 5);
        // Each input adds speed times 8 to a velocity component.
        int thrust = GridStep.speed(s, seat, ctx.props().getInt("thrust")) * 8;

        boolean fire;
        if (GridStep.buttonsOnly(ctx)) {
            // a reverses the heading and fires; holding b brakes to a stop,
            // otherwise the ship thrusts along its heading
            if (intent.aPressed()) dir = GridStep.reverse(dir);
            // b is checked as held, not pressed, so the brake lasts while it is down; drag then
            // has nothing to act on.
            if (intent.b()) {
                vx = 0;
                vy = 0;
            } else {
                vx += GridStep.dx(dir) * thrust;
                vy += GridStep.dy(dir) * thrust;
            }
            // In button mode only a fresh press fires; in stick mode a held a also fires, limited
            // by the cooldown.
            fire = intent.aPressed();
        } else {
            vx += intent.moveX() * thrust;
            vy += intent.moveY() * thrust;
            // horizontal input takes priority for the heading; no input keeps it
            if (intent.moveX() != 0) dir = intent.moveX() > 0 ? GridStep.RIGHT : GridStep.LEFT;
            else if (intent.moveY() != 0) dir = intent.moveY() > 0 ? GridStep.DOWN : GridStep.UP;
            fire = intent.aPressed() || intent.a();
        }
        int shift = dragShift(ctx.props().getEnum("drag"));
        // Drag is applied after thrust and before the clamp. Example: from rest with 24 thrust,
        // light drag leaves 23.
        vx = Math.max(-MAX_VELOCITY, Math.min(MAX_VELOCITY, drag(vx, shift)));
        vy = Math.max(-MAX_VELOCITY, Math.min(MAX_VELOCITY, drag(vy, shift)));
        s.set(id, 4, vx);
        s.set(id, 5, vy);

        // The aux counter holds the ticks left before the next shot; tick counts it down.
        int cooldown = GridStep.counter(aux);
        if (fire && cooldown == 0 && ctx.props().getBool("fires")) {
            int ax = intent.aimX();
            int ay = intent.aimY();
            if (ax == 0 && ay == 0) {
                ax = GridStep.dx(dir);
                ay = GridStep.dy(dir);
            }
            // scale the aim so its larger component is 256; without an aim
            // the shot follows the heading
            int m = Math.max(Math.abs(ax), Math.abs(ay));
            int shot = s.spawn(EntityKind.PROJECTILE,
                    GridStep.centre(s.get(id, 2) >> 8),
                    GridStep.centre(s.get(id, 3) >> 8),
                    seat, 0);
            if (shot >= 0) {
                s.set(shot, 4, ax * 256 / m);
                s.set(shot, 5, ay * 256 / m);
                s.set(shot, 9, SHOT_TTL);
                // Cooldown is only armed when the shot spawned, so a failed spawn can be retried
                // on the next input.
                cooldown = COOLDOWN;
            }
        }

        aux = GridStep.withDir(aux, dir);
        aux = GridStep.withCounter(aux, cooldown);
        s.setAux(id, aux);
    }

    @Override
    public void tick(ModuleContext ctx, int seat) {
        MatchState s = ctx.state();
        int id = s.pawnId(seat);
        int x0 = s.get(id, 2);
        int y0 = s.get(id, 3);
        int vx = s.get(id, 4);
        int vy = s.get(id, 5);
        // continuous motion, one axis at a time; if an axis stopped short of
        // its target, clear that velocity component
        int x = GridStep.move(s, x0, y0, vx, true);
        // The target is compared after wrapping so crossing the board edge does not count as
        // stopping short.
        if (x != s.wrapX(x0 + vx)) s.set(id, 4, 0);
        // The y move starts from the already moved x.
        int y = GridStep.move(s, x, y0, vy, false);
        if (y != s.wrapY(y0 + vy)) s.set(id, 5, 0);
        s.set(id, 2, x);
        s.set(id, 3, y);
        int aux = s.aux(id);
        int cooldown = GridStep.counter(aux);
        // The counter never goes below 0.
        if (cooldown > 0) s.setAux(id, GridStep.withCounter(aux, cooldown - 1));
        GridStep.moveProjectiles(s, seat);
        GridStep.voidCheck(s, seat);
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        return new Object[] {
            props.getInt("thrust"),
            Component.translatable(
                    PROPERTIES.get(1).constantLangKey(this, props.getEnum("drag")))
        };
    }

    @Override
    public String genreTag() { return "shoot"; }
}
