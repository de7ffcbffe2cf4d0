package za.co.weldedor.neroarcade.cabinet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.runtime.Budgets;

/**
 * The {@link HostEnv} of one bus: the host cabinet's level, its position, and the
 * other screens of the bus.
 *
 * <p>The viewer set is recomputed on every call rather than remembered.
 */
public final class LevelHostEnv implements HostEnv
{
    private final ServerLevel level;
    private final Vec3 centre;
    private final BooleanSupplier powered;
    private final Supplier<List<BlockPos>> busScreens;

    /** A cabinet with no other screens. */
    public LevelHostEnv(ServerLevel level, BlockPos pos, BooleanSupplier powered)
    {
        this(level, pos, powered, List::of);
    }

    /**
     * @param busScreens The other screens of the bus. An empty list means only the
     *                   host's own screen is considered in {@link #viewers()}.
     */
    public LevelHostEnv(ServerLevel level, BlockPos pos, BooleanSupplier powered,
                        Supplier<List<BlockPos>> busScreens)
    {
        this.level = level;
        this.centre = Vec3.atCenterOf(pos);
        this.powered = powered;
        this.busScreens = busScreens;
    }

    @Override
    public long gameTime()
    {
        return level.getGameTime();
    }

    @Override
    public long newSeed()
    {
        return level.getRandom().nextLong();
    }

    @Override
    public Collection<UUID> viewers()
    {
        List<BlockPos> others = busScreens.get();
        if (others.isEmpty()) return viewers(level, centre);
        // Union, not concatenation: a player near two screens is listed once.
        Set<UUID> out = new LinkedHashSet<>(viewers(level, centre));
        for (BlockPos screen : others) out.addAll(viewers(level, Vec3.atCenterOf(screen)));
        return out;
    }

    /** Every non-spectator on {@code level} within screen range of {@code centre}. */
    public static List<UUID> viewers(ServerLevel level, Vec3 centre)
    {
        double range = Budgets.screenRenderRange();
        double rangeSq = range * range;
        List<UUID> out = new ArrayList<>();
        for (ServerPlayer player : level.players())
            if (!player.isSpectator() && player.distanceToSqr(centre) <= rangeSq)
                out.add(player.getUUID());
        return out;
    }

    @Override
    public void send(UUID player, CustomPacketPayload payload)
    {
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(player);
        if (target != null) Services.NETWORK.sendToPlayer(target, payload);
    }

    /** Sends the translated message to the player as a system message. */
    @Override
    public void message(UUID player, String langKey)
    {
        ServerPlayer target = level.getServer().getPlayerList().getPlayer(player);
        if (target != null) target.sendSystemMessage(Component.translatable(langKey));
    }

    @Override
    public boolean powered()
    {
        return powered.getAsBoolean();
    }

    @Override
    public void unseat(BlockPos at, DropReason why)
    {
        if (at == null || !level.isLoaded(at)) return;
        if (level.getBlockEntity(at) instanceof SeatHolder holder) holder.dropSeat(why);
    }
}
