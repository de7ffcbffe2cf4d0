package za.co.weldedor.neroarcade.privacy;

import java.util.UUID;

/**
 * The anonymous author marker that replaces an erased player's uuid on content that outlives them.
 *
 * <p>Milestone gates and win stats are never given to the tombstone.
 */
public final class Tombstones {
    /** The fixed stand-in author for erased players. */
    public static final UUID ERASED_AUTHOR = UUID.fromString("00000000-0000-4000-8000-00000000dead");

    private Tombstones() {}

    /** Whether {@code uuid} is the erased-author tombstone. */
    public static boolean isTombstone(UUID uuid) {
        return ERASED_AUTHOR.equals(uuid);
    }
}
