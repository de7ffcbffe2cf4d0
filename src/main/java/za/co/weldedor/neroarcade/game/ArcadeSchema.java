package za.co.weldedor.neroarcade.game;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

/**
 * Single entry point for reading the persisted {@code schema} integer out of
 * a raw payload and migrating older payloads up to {@link #CURRENT}.
 *
 * <p>Convention: every persisted object that embeds a {@code GameDef} owns its
 * own {@code schema} int field. The field is on the outer object, not on
 * GameDef.
 *
 * <h3>Adding a new schema version</h3>
 * <ol>
 *   <li>Change the GameDef structure and bump {@link #CURRENT}.</li>
 *   <li>Add a branch for version {@code N - 1} to {@link #step} that turns
 *       the old {@link Dynamic} into the new shape.</li>
 * </ol>
 */
public final class ArcadeSchema {

    /** Bump in lock-step with {@link GameDef}'s on-disk shape. */
    public static final int CURRENT = 1;

    private ArcadeSchema() {}

    /**
     * Migrate {@code raw} from {@code fromVersion} up to {@link #CURRENT}, then
     * parse with {@link GameDef#CODEC}. Errors propagate as the usual
     * {@link DataResult} failure path.
     */
    public static DataResult<GameDef> migrate(int fromVersion, Dynamic<?> raw) {
        return decode(fromVersion, raw);
    }

    private static <T> DataResult<GameDef> decode(int fromVersion, Dynamic<T> typed) {
        return upgrade(fromVersion, typed).flatMap(GameDef.CODEC::parse);
    }

    /** Read the {@code schema} int from a raw payload; non-integer values are an error. */
    public static DataResult<Integer> readSchema(Dynamic<?> raw) {
        return raw.get("schema").asNumber().flatMap(n -> {
            int v = n.intValue();
            // asNumber accepts any numeric type; compare via long and reject a
            // decimal point to catch floats / longs that don't fit an int.
            if (n.longValue() != v || n.toString().indexOf('.') >= 0) {
                return DataResult.error(() -> "schema is not an integer: " + n);
            }
            return DataResult.success(v);
        });
    }

    /**
     * Apply migrations {@code fromVersion → … → CURRENT} in order, one
     * {@link #step} per version.
     */
    static <T> DataResult<Dynamic<T>> upgrade(int fromVersion, Dynamic<T> typed) {
        if (fromVersion > CURRENT) {
            return DataResult.error(() -> "newer_schema: " + fromVersion + " > " + CURRENT);
        }
        if (fromVersion < 1) {
            return DataResult.error(() -> "bad schema version " + fromVersion);
        }
        Dynamic<T> r = typed;
        for (int version = fromVersion; version < CURRENT; version++) {
            r = step(version, r);
        }
        return DataResult.success(r);
    }

    /** Transform a version-{@code version} payload into the next version's shape. */
    private static <T> Dynamic<T> step(int version, Dynamic<T> typed) {
        throw new IllegalStateException("no migration from schema " + version + " ("
                + typed.getValue() + ")");
    }
}
