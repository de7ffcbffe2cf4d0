package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.cabinet.BusPhase;

/**
 * Live match state for one cabinet. Per-seat fields ({@code mySeat}, {@code seatAt}) are
 * stamped with {@link #forSeat(int)} or {@link #forSeat(int, BlockPos)}.
 *
 * @param host              the machine's anchor
 * @param matchId           identifies the match instance
 * @param phase             the match phase (IDLE when no match runs)
 * @param seatCount         how many seats play
 * @param boundMask         bit per seat — which seats are bound
 * @param readyMask         bit per seat — which seats are ready
 * @param mySeat            the receiving player's seat, or -1 when not in a match
 * @param ranks             per-seat ranks, at most 4
 * @param scores            per-seat scores, at most 4
 * @param newBestMask       bit per seat — which seats set a new best
 * @param ticksLeftInPhase  ticks left in the current phase
 * @param paused            whether the match is paused
 * @param outcome           this seat's outcome, -1 for none
 * @param seatAt            this seat's player station; defaults to {@code host}
 */
public record MatchPhasePayload(
        BlockPos host,
        int matchId,
        BusPhase phase,
        int seatCount,
        int boundMask,
        int readyMask,
        int mySeat,
        int[] ranks,
        int[] scores,
        int newBestMask,
        int ticksLeftInPhase,
        boolean paused,
        int outcome,
        BlockPos seatAt
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MatchPhasePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("neroarcade", "match_phase"));

    // hand-rolled codec: length-prefixed rank and score arrays between the fixed fields
    public static final StreamCodec<ByteBuf, MatchPhasePayload> STREAM_CODEC =
            StreamCodec.of(MatchPhasePayload::write, MatchPhasePayload::read);

    public MatchPhasePayload(BlockPos host, int matchId, BusPhase phase, int seatCount, int boundMask,
                             int readyMask, int mySeat, int[] ranks, int[] scores, int newBestMask,
                             int ticksLeftInPhase, boolean paused, int outcome, BlockPos seatAt) {
        ranks = ranks == null ? new int[0] : ranks.clone();
        scores = scores == null ? new int[0] : scores.clone();
        seatAt = seatAt == null ? host : seatAt;
        if (ranks.length > 4 || scores.length > 4) {
            throw new IllegalArgumentException("at most 4 seats");
        }
        this.host = host;
        this.matchId = matchId;
        this.phase = phase;
        this.seatCount = seatCount;
        this.boundMask = boundMask;
        this.readyMask = readyMask;
        this.mySeat = mySeat;
        this.ranks = ranks;
        this.scores = scores;
        this.newBestMask = newBestMask;
        this.ticksLeftInPhase = ticksLeftInPhase;
        this.paused = paused;
        this.outcome = outcome;
        this.seatAt = seatAt;
    }

    /** A defensive copy of the ranks. */
    @Override
    public int[] ranks() {
        return ranks.clone();
    }

    @Override
    public int[] scores() {
        return scores.clone();
    }

    /**
     * The state sent when a machine is released: idle, no seat, no outcome, empty arrays.
     */
    public static MatchPhasePayload released(BlockPos host) {
        return new MatchPhasePayload(host, 0, BusPhase.IDLE, 1, 0, 0, -1,
                new int[0], new int[0], 0, 0, false, -1, host);
    }

    /** A copy addressed to one seat, with the station set to {@code host}. */
    public MatchPhasePayload forSeat(int seat) {
        return forSeat(seat, host);
    }

    /**
     * A copy addressed to one seat with its player station.
     */
    public MatchPhasePayload forSeat(int seat, BlockPos at) {
        return new MatchPhasePayload(host, matchId, phase, seatCount, boundMask, readyMask,
                seat, ranks, scores, newBestMask, ticksLeftInPhase, paused, outcome, at);
    }

    private static void write(ByteBuf buf, MatchPhasePayload p) {
        BlockPos.STREAM_CODEC.encode(buf, p.host);
        ByteBufCodecs.VAR_INT.encode(buf, p.matchId);
        buf.writeByte(p.phase.ordinal());
        buf.writeByte(p.seatCount);
        buf.writeByte(p.boundMask);
        buf.writeByte(p.readyMask);
        buf.writeByte(p.mySeat);
        buf.writeByte(p.ranks.length);
        for (int rank : p.ranks) buf.writeByte(rank);
        buf.writeByte(p.scores.length);
        for (int score : p.scores) ByteBufCodecs.VAR_INT.encode(buf, score);
        buf.writeByte(p.newBestMask);
        ByteBufCodecs.VAR_INT.encode(buf, p.ticksLeftInPhase);
        buf.writeBoolean(p.paused);
        buf.writeByte(p.outcome);
        BlockPos.STREAM_CODEC.encode(buf, p.seatAt);
    }

    private static MatchPhasePayload read(ByteBuf buf) {
        BlockPos host = BlockPos.STREAM_CODEC.decode(buf);
        int matchId = ByteBufCodecs.VAR_INT.decode(buf);
        int phaseOrdinal = buf.readUnsignedByte();
        BusPhase phase = BusPhase.values()[Math.min(phaseOrdinal, BusPhase.values().length - 1)];
        int seatCount = buf.readUnsignedByte();
        int bound = buf.readUnsignedByte();
        int ready = buf.readUnsignedByte();
        int mySeat = buf.readByte();
        int[] ranks = new int[Math.min(buf.readUnsignedByte(), 4)];
        for (int i = 0; i < ranks.length; i++) ranks[i] = buf.readUnsignedByte();
        int[] scores = new int[Math.min(buf.readUnsignedByte(), 4)];
        for (int i = 0; i < scores.length; i++) scores[i] = ByteBufCodecs.VAR_INT.decode(buf);
        int newBest = buf.readUnsignedByte();
        int ticksLeft = ByteBufCodecs.VAR_INT.decode(buf);
        boolean paused = buf.readBoolean();
        int outcome = buf.readByte();
        BlockPos seatAt = BlockPos.STREAM_CODEC.decode(buf);
        return new MatchPhasePayload(host, matchId, phase, seatCount, bound, ready, mySeat, ranks, scores,
                newBest, ticksLeft, paused, outcome, seatAt);
    }

    @Override
    public CustomPacketPayload.Type<MatchPhasePayload> type() {
        return TYPE;
    }
}
