package za.co.weldedor.neroarcade.runtime;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;

import za.co.weldedor.neroarcade.game.GameDef;

/**
 * A recorded run of one cartridge: the game, what starting it again needs, the inputs, and the
 * recorded end, so a playback through {@link ArcadeRuntime} can be checked against it.
 *
 * <p>Playback: {@code newState(game, seats)}, {@code start(seed)}, then one {@code step} per step
 * until the result. A seat's input holds from its change until its next change. A runtime
 * opponent's seat is not recorded; the runtime drives it.
 *
 * @param gameDef   the cartridge
 * @param seed      the {@link ArcadeRuntime#start} seed
 * @param seats     the seats given to {@link ArcadeRuntime#newState}
 * @param inputs    the input changes in step order; step 0 is the first {@code step} call
 * @param ticks     {@link MatchResult#ticks()} at the end
 * @param finalHash {@link MatchResult#finalHash()} at the end
 * @param outcome   {@link MatchResult#outcome()} at the end
 */
public record Replay(GameDef gameDef, long seed, int seats, List<Change> inputs,
                     int ticks, long finalHash, MatchResult.Outcome outcome) {

    private static final Codec<MatchResult.Outcome> OUTCOME = Codec.STRING.comapFlatMap(name -> {
        for (MatchResult.Outcome o : MatchResult.Outcome.values()) {
            if (o.name().equalsIgnoreCase(name)) {
                return DataResult.success(o);
            }
        }
        return DataResult.error(() -> "unknown outcome: " + name);
    }, o -> o.name().toLowerCase(Locale.ROOT));

    public static final Codec<Replay> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            GameDef.CODEC.fieldOf("game").forGetter(Replay::gameDef),
            Codec.LONG.fieldOf("seed").forGetter(Replay::seed),
            Codec.INT.fieldOf("seats").forGetter(Replay::seats),
            Change.CODEC.listOf().fieldOf("inputs").forGetter(Replay::inputs),
            Codec.INT.fieldOf("ticks").forGetter(Replay::ticks),
            Codec.LONG.fieldOf("final_hash").forGetter(Replay::finalHash),
            OUTCOME.fieldOf("outcome").forGetter(Replay::outcome)
    ).apply(inst, Replay::new));

    public Replay {
        inputs = List.copyOf(inputs);
    }

    /** From {@code step} on, {@code seat} holds {@code input} ({@link SeatInput#packed()}); JSON {@code [step, seat, input]}. */
    public record Change(int step, int seat, int input) {
        static final Codec<Change> CODEC = Codec.INT.listOf().comapFlatMap(
                l -> l.size() == 3 ? DataResult.success(new Change(l.get(0), l.get(1), l.get(2)))
                        : DataResult.error(() -> "an input change is [step, seat, input]"),
                c -> List.of(c.step, c.seat, c.input));
    }
}
