package za.co.weldedor.neroarcade.board;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * What one match result changed, computed inside {@link LeaderboardTable#record}.
 * {@code newBestMask} carries each seat that set a personal best this run;
 * {@code enteredTopMask} carries each seat holding a top-N slot it earned this
 * run; {@code wins} and {@code records} are the cartridge's running tallies when
 * this result advanced them (0 otherwise); {@code displaced} lists holders who
 * lost rank.
 */
public record RecordOutcome(int newBestMask, int enteredTopMask, int wins, int records,
                            List<Displaced> displaced) {
    /** A holder who dropped to a worse rank in the ranked window. newRank null = fell out of it. */
    public record Displaced(UUID player, @Nullable Integer newRank) {
        @Nullable
        public Integer newRank() {
            return newRank;
        }
    }

    public static final RecordOutcome NONE = new RecordOutcome(0, 0, 0, 0);

    public RecordOutcome {
        displaced = displaced == null ? List.of() : List.copyOf(displaced);
    }

    /** Tallies unknown. */
    public RecordOutcome(int newBestMask, int enteredTopMask) {
        this(newBestMask, enteredTopMask, 0, 0);
    }

    public RecordOutcome(int newBestMask, int enteredTopMask, int wins, int records) {
        this(newBestMask, enteredTopMask, wins, records, List.of());
    }

    public boolean won() {
        return wins > 0;
    }

    public boolean recordSet() {
        return records > 0;
    }
}
