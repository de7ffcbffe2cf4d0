/*
 * Sends a request to leave the cabinet seat at one block position. The codec encodes only that
 * position with BlockPos.STREAM_CODEC and rebuilds the record from it on decode, and type()
 * returns neroarcade:leave_seat.
 */
package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks to leave the cabinet seat at {@link #holder}.
 */
public record LeaveSeatPayload(BlockPos holder) implements CustomPacketPayload {

    public static final Type<LeaveSeatPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neroarcade", "leave_seat"));

    public static final StreamCodec<ByteBuf, LeaveSeatPayload> STREAM_CODEC =
            BlockPos.STREAM_CODEC.map(LeaveSeatPayload::new, LeaveSeatPayload::holder);

    @Override
    public Type<LeaveSeatPayload> type() {
        return TYPE;
    }
}
