package za.co.weldedor.neroarcade.bus;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.registry.ModBlockEntities;

/**
 * A marquee panel on a Link Bus, client-renderable.
 *
 * <p>The bus assigns the elected host cabinet's position as {@code display_of}; it reaches the client through the
 * update tag and is read back into {@link #clientDisplayOf()}.
 */
public class MarqueeScreenBlockEntity extends BlockEntity {

    /** The id of the bus this screen belongs to. */
    private static final String KEY_BUS = "bus";
    /** The host cabinet position this screen displays. */
    private static final String KEY_DISPLAY_OF = "display_of";

    private long busId;
    @Nullable private BlockPos displayOf;
    /** Client-side received position (plain field; loadAdditional runs client-side too). */
    @Nullable private BlockPos clientDisplayOf;
    private boolean firstTick = true;

    public MarqueeScreenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MARQUEE_SCREEN.get(), pos, state);
    }

    public long busId() {
        return busId;
    }

    /** The host cabinet this panel displays (server side). */
    @Nullable
    public BlockPos displayOf() {
        return displayOf;
    }

    /** Client-side replica value. */
    @Nullable
    public BlockPos clientDisplayOf() {
        return clientDisplayOf;
    }

    // ---- bus wiring ------------------------------------------------------------------------

    /** Set by the controller during discovery/assignment. */
    public void assignBus(long newBusId, @Nullable BlockPos hostPos) {
        BlockPos display = hostPos == null ? null : hostPos.immutable();
        if (busId == newBusId && Objects.equals(displayOf, display)) {
            return;
        }
        this.busId = newBusId;
        this.displayOf = display;
        sync();
    }

    /** Forget the bus if it is the given one. */
    public void leaveBus(long fromBus) {
        if (busId == fromBus) {
            assignBus(0L, null);
        }
    }

    // ---- server tick: keep the bus-side registry warm --------------------------------------

    /** First tick: flag our bus dirty and touch the registry; afterwards drop an unregistered bus once a second. */
    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        String dim = serverLevel.dimension().identifier().toString();
        if (firstTick) {
            firstTick = false;
            // First tick after load: ask the buses around us to rediscover.
            BusRegistry.SERVER.markDirty(dim, busId);
            BusRegistry.SERVER.touch(dim, worldPosition);
        }
        if (serverLevel.getGameTime() % 20L == 0L && busId != 0L
                && BusRegistry.SERVER.get(dim, busId) == null) {
            // Our bus is no longer registered: we are an orphan.
            leaveBus(busId);
        }
    }

    /**
     * Pre-removal hook: touch the registry so the bus around us rediscovers. setRemoved() also fires on chunk
     * unload, so the touch lives here.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel serverLevel) {
            BusRegistry.SERVER.touch(serverLevel.dimension().identifier().toString(), pos);
        }
    }

    // ---- persistence + network -------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Only the bus id is saved; the display position reaches clients via getUpdateTag().
        output.putLong(KEY_BUS, busId);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        busId = input.getLongOr(KEY_BUS, 0L);
        long display = input.getLongOr(KEY_DISPLAY_OF, 0L);
        clientDisplayOf = display == 0L ? null : BlockPos.of(display);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (displayOf != null) {
            tag.putLong(KEY_DISPLAY_OF, displayOf.asLong());
        }
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Mark the server copy dirty and push the display change to clients. */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public String toString() {
        return "neroarcade:marquee_screen@" + worldPosition.toShortString();
    }
}
