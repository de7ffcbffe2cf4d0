package za.co.weldedor.neroarcade.module.pack.pickup;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PickupModule;

/**
 * The SCORE pickup: a score orb. On collection it grants {@code value} points to the actor and,
 * unless the active rule clears pickups ({@code NEEDS_CLEARABLE}), drops a {@code MARKER} with a
 * {@link #RESPAWN_DELAY} timer.
 *
 * <p>{@code count} orbs are kept live unless the rule clears pickups; placement respects arena spawn
 * cells and a 3-cell radius around every pawn head (see {@link Placement}).
 */
public final class ScoreOrbPickup implements PickupModule {

    public static final ScoreOrbPickup INSTANCE = new ScoreOrbPickup();

    /** Timer given to the marker dropped when an orb is collected. */
    static final int RESPAWN_DELAY = 20;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "pickup/score_orb");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("value", 10, 1, 100),
            PropertySpec.integer("count", 3, 1, 32)
    );

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.SCORES, ModuleFlag.CLEARABLE);

    private ScoreOrbPickup() {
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
        return new Object[]{props.getInt("count"), props.getInt("value")};
    }

    private static boolean clearing(ModuleContext ctx) {
        return Placement.ruleHas(ctx, ModuleFlag.NEEDS_CLEARABLE);
    }

    @Override
    public void onMatchStart(ModuleContext ctx) {
        Placement.placeAtStart(ctx, ctx.props().getInt("count"), Placement.PAWN_CLEARANCE);
    }

    @Override
    public void tick(ModuleContext ctx) {
        if (!clearing(ctx)) {
            Placement.topUp(ctx, ctx.props().getInt("count"));
        }
    }

    @Override
    public void onCollect(ModuleContext ctx, int seat, int pickupEntityId) {
        ctx.state().addScore(seat, ctx.props().getInt("value"));
        if (!clearing(ctx)) {
            Placement.spawnMarker(ctx.state(), ctx.stackIndex(), RESPAWN_DELAY);
        }
    }
}
