package za.co.weldedor.neroarcade.server;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.cabinet.DropReason;
import za.co.weldedor.neroarcade.cabinet.SeatHolder;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;

/**
 * Server-side integration wiring: the {@link za.co.weldedor.neroarcade.data.NeroArcadeData}
 * seat-store registration (transient, held in memory - erase evicts without a read)
 * and the matching lifecycle listeners.
 */
public final class ArcadeServer {
    private ArcadeServer() {}

    /**
     * The seat store, registered at {@link #init()}. Transient and living off-disk in
     * {@link SeatRegistry}, so {@code backupNow} is a deliberate no-op.
     */
    public static final za.co.weldedor.neroarcade.data.NeroArcadeData.StoreEraser SEATS_ERASER =
            new za.co.weldedor.neroarcade.data.NeroArcadeData.StoreEraser() {
        @Override public String name() { return "seats"; }
        @Override public void erase(MinecraftServer server, java.util.UUID player) {
            if (server != null) {
                unseat(server, player, DropReason.ERASED);
            }
            SeatRegistry.SERVER.forget(player);
            za.co.weldedor.neroarcade.exchange.ExchangeActions.forget(player);
            za.co.weldedor.neroarcade.bench.BenchActions.forget(player);
        }
        @Override public void backupNow(MinecraftServer server) { /* transient: no durable store to back up */ }
    };

    /** The erasers this mod registers, in registration order. */
    public static java.util.List<za.co.weldedor.neroarcade.data.NeroArcadeData.StoreEraser> erasers() {
        return java.util.List.of(SEATS_ERASER);
    }

    public static void init() {
        za.co.weldedor.neroarcade.data.NeroArcadeData.addStore(SEATS_ERASER);

        // Logout-while-seated: a player who logs out seated drops cleanly with
        // reason LOGOUT, reusing dropSeat on the holder found via the seat registry.
        ServerHooks.onPlayerLeave(player -> {
            unseat(player.level().getServer(), player.getUUID(), DropReason.LOGOUT);
            // Bench sessions end with the connection.
            za.co.weldedor.neroarcade.bench.BenchActions.forget(player.getUUID());
        });

        // Server stopping: drop every held reference so nothing outlives this
        // server instance.
        ServerHooks.onStopping(server -> {
            SeatRegistry.SERVER.clear();
            za.co.weldedor.neroarcade.cabinet.AwakeCabinets.SERVER.clear();
            za.co.weldedor.neroarcade.bus.BusRegistry.SERVER.clear();
            za.co.weldedor.neroarcade.bench.BenchActions.clear();
        });
    }

    /**
     * Drop whatever seat {@code player} holds: finds the holder through the registry
     * key (dimension and position), detaches it with {@code reason} when its chunk is
     * loaded and it still holds this player, and forgets the player. Returns
     * {@code false} when the player was not seated.
     */
    public static boolean unseat(MinecraftServer server, java.util.UUID player,
                                  DropReason reason) {
        Optional<SeatRegistry.SeatKey> key = SeatRegistry.SERVER.seatOf(player);
        if (key.isEmpty()) return false;
        BlockPos pos = BlockPos.of(key.get().pos());
        // An unloaded holder cannot be reached here.
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(key.get().dimension())
                    && level.isLoaded(pos)
                    && level.getBlockEntity(pos) instanceof SeatHolder holder
                    && holder.heldSeat() != null
                    && holder.heldSeat().playerUuid.equals(player)) {
                holder.dropSeat(reason);
            }
        }
        SeatRegistry.SERVER.forget(player);
        return true;
    }
}
