/*
 * Defines the client-to-server exchange request and its wire format: an op encoded by its ordinal,
 * then the listing id and page as plain VAR_INTs with no range checks here.
 */
package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: one {@code op} on an open exchange screen, with a listing id and a page as
 * {@code VAR_INT}s.
 */
public record ExchangeActionPayload(Op op, int listingId, int page) implements CustomPacketPayload {

    public static final Type<ExchangeActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroarcade", "exchange_action"));

    /**
     * Wire values are ordinals, so both sides must agree on the order of these constants.
     */
    public enum Op { PAGE, SELECT, PUBLISH, UNPUBLISH, DOWNLOAD, HEART, FETCH_DRAFT, DRAFTS }

    /**
     * Any integer decodes to some Op instead of failing: with eight ops, floorMod maps 9 to SELECT
     * and -1 to DRAFTS.
     */
    private static final StreamCodec<ByteBuf, Op> OP_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> Op.values()[Math.floorMod(i, Op.values().length)], Op::ordinal);

    public static final StreamCodec<ByteBuf, ExchangeActionPayload> STREAM_CODEC = StreamCodec.composite(
            OP_CODEC, ExchangeActionPayload::op,
            ByteBufCodecs.VAR_INT, ExchangeActionPayload::listingId,
            ByteBufCodecs.VAR_INT, ExchangeActionPayload::page,
            ExchangeActionPayload::new);

    @Override
    public Type<ExchangeActionPayload> type() {
        return TYPE;
    }
}
