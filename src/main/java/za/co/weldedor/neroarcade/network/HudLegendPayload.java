package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The button legend and tally rule for a seat, as translation keys for the client to render.
 *
 * <ul>
 *   <li>{@code host} — the machine's anchor.</li>
 *   <li>{@code legendLangKeys} — the legend lines in order, as translation keys. At most
 *       {@link #MAX_LINES}.</li>
 *   <li>{@code ruleLangKey} — the translation key for the tally rule.</li>
 *   <li>{@code ruleArgs} — the values interpolated into {@link #ruleLangKey} (empty when none).</li>
 * </ul>
 */
public record HudLegendPayload(
        BlockPos host,
        List<String> legendLangKeys,
        String ruleLangKey,
        int[] ruleArgs
) implements CustomPacketPayload {

    /** Cap on the legend lines so a frame can't grow without bound. */
    public static final int MAX_LINES = 8;

    public static final CustomPacketPayload.Type<HudLegendPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("neroarcade", "hud_legend"));

    public static final StreamCodec<ByteBuf, HudLegendPayload> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HudLegendPayload::host,
                    ByteBufCodecs.stringUtf8(128).apply(ByteBufCodecs.list(MAX_LINES)), HudLegendPayload::legendLangKeys,
                    ByteBufCodecs.stringUtf8(128), HudLegendPayload::ruleLangKey,
                    ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8))
                            .map(list -> list.stream().mapToInt(Integer::intValue).toArray(),
                                    arr -> Arrays.stream(arr).boxed().toList()), HudLegendPayload::ruleArgs,
                    HudLegendPayload::new);

    public HudLegendPayload {
        legendLangKeys = List.copyOf(legendLangKeys.size() > MAX_LINES
                ? legendLangKeys.subList(0, MAX_LINES) : legendLangKeys);
        ruleArgs = ruleArgs == null ? new int[0] : ruleArgs.clone();
    }

    /** A defensive copy of the rule's interpolation args. */
    public int[] ruleArgs() {
        return ruleArgs.clone();
    }

    @Override
    public CustomPacketPayload.Type<HudLegendPayload> type() {
        return TYPE;
    }
}
