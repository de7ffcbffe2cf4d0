/*
 * Defines a network payload carrying an opaque encoded snapshot body for one match at a cabinet.
 * The codec writes the position, the match id and a length-prefixed byte array. Decoding goes
 * through the compact constructor, so the size cap is checked while reading and again on every
 * construction.
 */
package za.co.weldedor.neroarcade.runtime.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Encoded snapshot bytes for one match at one cabinet.
 */
public record SnapshotPayload(BlockPos cabinet, int matchId, byte[] body)
        implements CustomPacketPayload {

    /** Upper bound on the encoded body, enforced on construction and by the codec. */
    public static final int MAX_BODY_BYTES = 16384;

    public static final Type<SnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("neroarcade", "snapshot"));

    /**
     * byteArray(MAX_BODY_BYTES) rejects a declared length above the cap while decoding, before the
     * constructor check runs.
     */
    public static final StreamCodec<ByteBuf, SnapshotPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SnapshotPayload::cabinet,
            ByteBufCodecs.VAR_INT, SnapshotPayload::matchId,
            ByteBufCodecs.byteArray(MAX_BODY_BYTES), SnapshotPayload::body,
            SnapshotPayload::new);

    public SnapshotPayload {
        // A body of exactly 16384 bytes passes and 16385 throws. A null body throws
        // NullPointerException when its length is read.
        if (body.length > MAX_BODY_BYTES) {
            throw new IllegalArgumentException("snapshot body over " + MAX_BODY_BYTES + " bytes");
        }
    }

    @Override public Type<SnapshotPayload> type() { return TYPE; }
}
