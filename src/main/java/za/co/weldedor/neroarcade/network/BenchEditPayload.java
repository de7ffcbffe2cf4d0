package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: one creator-bench edit, identified by {@link #bench} and {@link #op}.
 *
 * <p>{@code propKey} + {@code intValue}/{@code boolValue} carry a property edit; {@code title}
 * carries a title edit.
 */
public record BenchEditPayload(
        BlockPos bench,
        Op op,
        int slot,
        int stackIndex,
        String propKey,
        int intValue,
        boolean boolValue,
        String title) implements CustomPacketPayload {

    /** The bench edit operations. */
    public enum Op { SET_PROP, SET_TITLE, SAVE, LOAD, TEST_PLAY, STOP_TEST, CLEAR_SLOT }

    public static final Type<BenchEditPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroarcade", "bench_edit"));

    private static final StreamCodec<ByteBuf, Op> OP_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> Op.values()[Math.floorMod(i, Op.values().length)], Op::ordinal);

    /** Wire bounds for the key and title strings. */
    public static final int MAX_PROP_KEY = 32;
    public static final int MAX_TITLE_WIRE = 128;

    public static final StreamCodec<ByteBuf, BenchEditPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BenchEditPayload::bench,
            OP_CODEC, BenchEditPayload::op,
            ByteBufCodecs.VAR_INT, BenchEditPayload::slot,
            ByteBufCodecs.VAR_INT, BenchEditPayload::stackIndex,
            ByteBufCodecs.stringUtf8(MAX_PROP_KEY), BenchEditPayload::propKey,
            ByteBufCodecs.VAR_INT, BenchEditPayload::intValue,
            ByteBufCodecs.BOOL, BenchEditPayload::boolValue,
            ByteBufCodecs.stringUtf8(MAX_TITLE_WIRE), BenchEditPayload::title,
            BenchEditPayload::new);

    public BenchEditPayload {
        propKey = propKey == null ? "" : propKey;
        title = title == null ? "" : title;
    }

    /** A payload carrying only an action {@code op} (save/load/test/clear) for the one bench. */
    public static BenchEditPayload action(BlockPos bench, Op op) {
        return new BenchEditPayload(bench, op, 0, 0, "", 0, false, "");
    }

    @Override
    public Type<BenchEditPayload> type() {
        return TYPE;
    }
}
