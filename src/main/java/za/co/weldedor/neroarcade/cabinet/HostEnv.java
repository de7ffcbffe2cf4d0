package za.co.weldedor.neroarcade.cabinet;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Everything the {@link MatchHost} needs from its world.
 */
public interface HostEnv
{
    /** The clock everything is measured against. */
    long gameTime();

    /** A seed for a new match. */
    long newSeed();

    /** The players who should receive the screen. */
    Collection<UUID> viewers();

    /** Delivers one payload to one player. */
    void send(UUID player, CustomPacketPayload payload);

    /** Whether the cabinet has power. */
    boolean powered();

    /** Tells one player something. Does nothing by default. */
    default void message(UUID player, String langKey)
    {
    }

    /**
     * Drops whoever holds the seat at {@code at} for {@code why}. Does nothing by
     * default.
     */
    default void unseat(BlockPos at, DropReason why)
    {
    }
}
