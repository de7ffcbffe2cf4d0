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
 * The key pickup: flagged {@code IS_KEY}, so rules that need a key can use it. Under any other rule
 * collecting one is <b>worth 5 points</b>.
 *
 * <p>{@code count} keys are placed at match start and are not topped up afterwards.
 */
public final class KeyPickup implements PickupModule {

    /**
     * Single shared instance. The class holds no per-match state; everything it reads comes
     * through the context.
     */
    public static final KeyPickup INSTANCE = new KeyPickup();

    /** What one collected key is worth when the rule doesn't need keys. */
    static final int KEY_VALUE = 5;

    /** Minimum distance in cells from any pawn when keys are placed. */
    static final int PAWN_CLEARANCE = 4;

    private static final Identifier ID = Identifier.fromNamespaceAndPath("neroarcade", "pickup/key");

    private static final List<PropertySpec> PROPERTIES = List.of(
            PropertySpec.integer("count", 1, 1, 4)
    );

    private static final Set<ModuleFlag> FLAGS = Set.of(ModuleFlag.IS_KEY, ModuleFlag.CLEARABLE);

    private KeyPickup() {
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
        // One positional argument: the configured key count.
        return new Object[]{props.getInt("count")};
    }

    @Override
    public void onMatchStart(ModuleContext ctx) {
        // Uses this class's clearance of 4, not Placement's 3, measured from the arena spawn
        // cells. Placement stops at the first failure and tick never tops up, so a key that fails
        // to place stays missing for the whole match.
        Placement.placeAtStart(ctx, ctx.props().getInt("count"), PAWN_CLEARANCE);
    }

    @Override
    public void tick(ModuleContext ctx) {
        // Keys are only placed at match start; nothing is respawned.
    }

    @Override
    public void onCollect(ModuleContext ctx, int seat, int pickupEntityId) {
        // Under a rule that needs a key, collecting one awards no points here.
        if (!Placement.ruleHas(ctx, ModuleFlag.NEEDS_KEY)) {
            // No marker is spawned, so a collected key is never replaced. With no game in the
            // context the rule counts as not needing keys, so the key scores.
            ctx.state().addScore(seat, KEY_VALUE);
        }
    }
}
