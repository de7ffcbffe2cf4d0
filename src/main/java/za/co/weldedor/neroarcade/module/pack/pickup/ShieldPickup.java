package za.co.weldedor.neroarcade.module.pack.pickup;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.module.ModuleFlag;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.module.hook.ModuleContext;
import za.co.weldedor.neroarcade.module.hook.PickupModule;
import za.co.weldedor.neroarcade.runtime.SeatState;

/**
 * The SHIELD pickup: a defensive shield. On collection it sets the actor's status to "shielded" for
 * {@code duration}. {@code count} shields are kept live; each collection drops a marker with a fixed
 * {@link #RESPAWN_DELAY} timer.
 */
public final class ShieldPickup implements PickupModule {

    /**
     * Single shared instance. Per-match values come only through the context.
     */
    public static final ShieldPickup INSTANCE = new ShieldPickup();

    /** Timer given to the marker dropped when a shield is collected. */
    static final int RESPAWN_DELAY = 100;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "pickup/shield");

    /**
     * duration ranges 20 to 400 (default 100); count ranges 1 to 4 (default 1).
     */
    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("duration", 100, 20, 400),
            PropertySpec.integer("count", 1, 1, 4)
    );

    private ShieldPickup() {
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
        return Set.of();
    }

    @Override
    public Object[] effectArgs(PropertyValues props) {
        // Positional order is count then duration, the reverse of PROPERTIES. Consumers read these
        // by position.
        return new Object[]{props.getInt("count"), props.getInt("duration")};
    }

    @Override
    public void onMatchStart(ModuleContext ctx) {
        Placement.placeAtStart(ctx, ctx.props().getInt("count"), Placement.PAWN_CLEARANCE);
    }

    @Override
    public void tick(ModuleContext ctx) {
        // Runs every tick. A marker for this tag holds a slot, so a collected shield is not
        // replaced while its marker exists.
        Placement.topUp(ctx, ctx.props().getInt("count"));
    }

    @Override
    public void onCollect(ModuleContext ctx, int seat, int pickupEntityId) {
        // Status 2: shielded.
        ctx.state().setStatus(seat, SeatState.SHIELD, ctx.props().getInt("duration"));
        // The marker timer is RESPAWN_DELAY whatever the duration. If the marker spawn fails,
        // nothing holds the slot, and the next top-up can refill at once.
        Placement.spawnMarker(ctx.state(), ctx.stackIndex(), RESPAWN_DELAY);
    }
}
