package za.co.weldedor.neroarcade.client.bench;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.network.BenchStatePayload;

/**
 * The bench's client-side mirror of the server's authoritative {@link
 * BenchStatePayload}; the last message wins.
 *
 * <p>The draft also resolves to a {@link ResolvedGame} HERE through the same
 * {@link CartridgeValidator}, so readers get the resolution through this mirror instead
 * of holding a game themselves.
 */
public final class ClientBenchState {

    @Nullable
    private static BenchStatePayload state;

    /** The draft compiled, or null while it is refused ({@link #refused} says why). */
    @Nullable
    private static ResolvedGame resolved;
    @Nullable
    private static ValidationError refused;
    /** Bumps per sync and per clear so readers notice a change. */
    private static long version;

    private ClientBenchState() {
    }

    /** Accept an authoritative sync, replacing any earlier dossier, and (re)resolve. */
    public static void accept(BenchStatePayload payload) {
        state = payload;
        try {
            resolved = CartridgeValidator.validate(payload.draft());
            refused = null;
        } catch (ValidationError validation) {
            resolved = null;
            refused = validation;
        } catch (RuntimeException malformed) {
            // Any other failure to resolve counts as a malformed draft.
            resolved = null;
            refused = new ValidationError(ValidationError.Code.MALFORMED);
        }
        version++;
    }

    /** The last synced dossier, or null before any sync arrives. */
    @Nullable
    public static BenchStatePayload state() {
        return state;
    }

    /**
     * The authored draft as a fully-defaulted cartridge, or null while the draft is
     * refused by the validator.
     */
    @Nullable
    public static ResolvedGame resolved() {
        return resolved;
    }

    /** Why the draft is refused, or null when it compiles. */
    @Nullable
    public static ValidationError refused() {
        return refused;
    }

    /** Bumps once per accepted sync (a repeat draft still bumps it). */
    public static long version() {
        return version;
    }

    /**
     * The draft as a cartridge, but only when it describes the bench at {@code pos} —
     * null otherwise, so a stale binding can never run a game from another block.
     */
    @Nullable
    public static ResolvedGame gameAt(BlockPos pos) {
        BenchStatePayload current = state;
        return current != null && current.bench().equals(pos) ? resolved : null;
    }

    /** Forget the dossier (screen closed / disconnect). */
    public static void clear() {
        state = null;
        resolved = null;
        refused = null;
        version++;
    }
}
