/*
 * Defines a network payload carrying one seated player's input for a match at a cabinet. Its
 * stream codec writes the cabinet position, match id, input and client tick in that order, and
 * rebuilds the record through its canonical constructor.
 */
package za.co.weldedor.neroarcade.runtime.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.runtime.SeatInput;

/**
 * The seated client's current input for one match at one cabinet, tagged with the
 * client tick it was sampled on.
 */
public record SeatInputPayload(BlockPos cabinet, int matchId, SeatInput input, int clientTick)
        implements CustomPacketPayload {

    /**
     * Identifier neroarcade:seat_input, returned by type(), which the networking layer uses to
     * route the payload.
     */
    public static final Type<SeatInputPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neroarcade", "seat_input"));

    /**
     * Both ends read and write fields in this exact order, so reordering them or changing one
     * field's codec breaks compatibility. Match id and tick are variable-length ints, so small
     * values take fewer bytes.
     */
    public static final StreamCodec<ByteBuf, SeatInputPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SeatInputPayload::cabinet,
            ByteBufCodecs.VAR_INT, SeatInputPayload::matchId,
            SeatInput.STREAM_CODEC, SeatInputPayload::input,
            ByteBufCodecs.VAR_INT, SeatInputPayload::clientTick,
            SeatInputPayload::new);

    @Override public Type<SeatInputPayload> type() { return TYPE; }
}
