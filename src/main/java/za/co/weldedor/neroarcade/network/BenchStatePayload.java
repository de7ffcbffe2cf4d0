/*
 * Carries one bench's editing state from server to client and defines its wire format:
 * STREAM_CODEC writes the fields in record order, sending the draft through GameDef.CODEC as
 * size-capped NBT and the warnings as a bitmask. The compact constructor normalizes the lists and
 * status key, so every built or decoded instance holds immutable, non-null values.
 */
package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.module.BenchWarning;

/**
 * Server → client: one bench's draft + its warning summary + the last-action status.
 * The draft rides as compound NBT through the shared {@link GameDef#CODEC}; warnings as a small
 * presence-bitmask; the status as a key + args.
 */
public record BenchStatePayload(BlockPos bench,
                                GameDef draft,
                                List<BenchWarning> warnings,
                                int ghostMask,
                                String statusKey,
                                List<String> statusArgs,
                                boolean testing,
                                boolean canSave) implements CustomPacketPayload {

    public static final Type<BenchStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("neroarcade", "bench_state"));

    /** Decode cap for the draft NBT. */
    public static final long MAX_DRAFT_NBT = 16384L;

    /**
     * Decoding charges the NBT against the MAX_DRAFT_NBT quota and turns a parse failure into a
     * DecoderException; encoding substitutes an empty compound when the codec yields a
     * non-compound tag.
     */
    private static final StreamCodec<ByteBuf, GameDef> DRAFT_CODEC = ByteBufCodecs.compoundTagCodec(
                    () -> NbtAccounter.create(MAX_DRAFT_NBT))
            .map(
                    tag -> GameDef.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(msg -> new DecoderException("bad bench draft: " + msg)),
                    def -> {
                        Tag tag = GameDef.CODEC.encodeStart(NbtOps.INSTANCE, def).getOrThrow();
                        return tag instanceof CompoundTag ct ? ct : new CompoundTag();
                    });

    /**
     * Sends the whole warning set as one VAR_INT; bit positions are enum ordinals, so client and
     * server must share BenchWarning's constant order.
     */
    private static final StreamCodec<ByteBuf, List<BenchWarning>> WARNINGS_CODEC = ByteBufCodecs.VAR_INT
            .map(BenchStatePayload::warningsFromMask, BenchStatePayload::maskOf);

    /**
     * The status key is limited to 128 characters, and the status args to four strings of at most
     * 64 characters each.
     */
    public static final StreamCodec<ByteBuf, BenchStatePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BenchStatePayload::bench,
            DRAFT_CODEC, BenchStatePayload::draft,
            WARNINGS_CODEC, BenchStatePayload::warnings,
            ByteBufCodecs.VAR_INT, BenchStatePayload::ghostMask,
            ByteBufCodecs.stringUtf8(128), BenchStatePayload::statusKey,
            ByteBufCodecs.stringUtf8(64).apply(ByteBufCodecs.list(4)), BenchStatePayload::statusArgs,
            ByteBufCodecs.BOOL, BenchStatePayload::testing,
            ByteBufCodecs.BOOL, BenchStatePayload::canSave,
            BenchStatePayload::new);

    public BenchStatePayload {
        // List.copyOf rejects a null list or null elements, and it also replaces the mutable list
        // that warningsFromMask returns.
        warnings = List.copyOf(warnings);
        statusKey = statusKey == null ? "" : statusKey;
        statusArgs = statusArgs == null ? List.of() : List.copyOf(statusArgs);
    }

    /**
     * Bits with no matching constant are ignored and output follows enum order: mask 5 yields the
     * warnings with ordinals 0 and 2.
     */
    static List<BenchWarning> warningsFromMask(int mask) {
        List<BenchWarning> out = new ArrayList<>();
        for (BenchWarning w : BenchWarning.values()) {
            if ((mask & (1 << w.ordinal())) != 0) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Duplicate warnings collapse into one bit; ordinals must stay below 32, because Java reduces
     * an int shift count modulo 32.
     */
    static int maskOf(List<BenchWarning> warnings) {
        int mask = 0;
        for (BenchWarning w : warnings) {
            mask |= 1 << w.ordinal();
        }
        return mask;
    }

    @Override
    public Type<BenchStatePayload> type() {
        return TYPE;
    }
}
