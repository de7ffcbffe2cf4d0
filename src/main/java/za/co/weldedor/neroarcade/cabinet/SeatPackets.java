package za.co.weldedor.neroarcade.cabinet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import za.co.weldedor.neroarcade.network.LeaveSeatPayload;
import za.co.weldedor.neroarcade.runtime.net.SeatInputPayload;

/**
 * Server handlers for seat packets. Each resolves the cabinet the packet
 * names and asks it.
 */
public final class SeatPackets {

    private SeatPackets() {
    }

    /** Seat input. Identity + match check live in the host's {@link InputGate}. */
    public static void onInput(SeatInputPayload payload, ServerPlayer player) {
        SeatHolder holder = holderAt(player, payload.cabinet());
        if (holder == null) return;
        MatchHost host = holder.matchHost();
        Seat seat = holder.heldSeat();
        if (host == null || seat == null) {
            // Not seated: counted, never applied.
            holder.countRejectedInput();
            return;
        }
        var verdict = host.offer(seat.seat, player.getUUID(), payload.matchId(), payload.input());
        if (verdict == InputGate.Verdict.NO_SEAT
                || verdict == InputGate.Verdict.WRONG_PLAYER) {
            holder.countRejectedInput();
        }
    }

    /** {@code ESC}: stand up. Only accepted from the player holding the seat. */
    public static void onLeave(LeaveSeatPayload payload, ServerPlayer player) {
        SeatHolder holder = holderAt(player, payload.holder());
        if (holder == null) return;
        Seat seat = holder.heldSeat();
        if (seat != null && seat.playerUuid.equals(player.getUUID())) {
            holder.dropSeat(DropReason.ESC);
        }
    }

    /** Never force-load a chunk from a packet. */
    private static SeatHolder holderAt(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        if (pos == null || !level.isLoaded(pos)) return null;
        return level.getBlockEntity(pos) instanceof SeatHolder h ? h : null;
    }
}
