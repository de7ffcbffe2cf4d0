package za.co.weldedor.neroarcade.board;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroarcade.cabinet.BusMatchResult;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.privacy.BackupHook;
import za.co.weldedor.neroarcade.privacy.StoreAccess;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Boundary adapter over the single overworld {@link SavedData}. The {@link LeaderboardTable} owns
 * the rules and this only touches the store: what counts as dirty, and where the recovery backup is
 * written.
 */
public final class LeaderboardStore extends SavedData {

	/** The scoped recovery backup name. */
	public static final String RECOVERY_NAME = "neroarcade:leaderboards";

	private static final Codec<LeaderboardStore> CODEC = CompoundTag.CODEC.xmap(
			tag -> new LeaderboardStore(LeaderboardTable.load(tag)),
			store -> store.table.save()
	);

	private static final Supplier<LeaderboardStore> FACTORY = LeaderboardStore::new;
	public static final SavedDataType<LeaderboardStore> TYPE = SavedDataCompat.type(Identifier.fromNamespaceAndPath("neroarcade", "leaderboards"), FACTORY, CODEC);

	/**
	 * The entrypoint the erasure seams route through ({@code Boards}).
	 */
	public static final StoreAccess<LeaderboardStore> ACCESS = new StoreAccess<>(LeaderboardStore::get);

	private static volatile BooleanSupplier recording = NeroArcadeConfig.LEADERBOARDS_ENABLED::get;

	/**
	 * Test seam: overrides the enabled toggle that {@code record()} reads.
	 *
	 * <p>{@code null} restores the real config read.
	 */
	static void recordingForTest(BooleanSupplier enabled) {
		recording = enabled == null ? NeroArcadeConfig.LEADERBOARDS_ENABLED::get : enabled;
	}

	private final LeaderboardTable table;

	public LeaderboardStore() {
		this(new LeaderboardTable());
	}

	/** Wraps a table the caller already built. */
	public static LeaderboardStore of(LeaderboardTable table) {
		return new LeaderboardStore(table);
	}

	private LeaderboardStore(LeaderboardTable table) {
		this.table = table;
	}

	public static LeaderboardStore get(MinecraftServer server) {
		return SavedDataRecovery.get(server.overworld(), TYPE, LeaderboardStore::new, RECOVERY_NAME);
	}

	/**
	 * Records a completed game when leaderboards are enabled, and marks the store dirty and backs it
	 * up only when something changed.
	 */
	RecordOutcome record(MinecraftServer server, BusMatchResult result, Function<UUID, String> names) {
		if (!recording.getAsBoolean()) {
			return RecordOutcome.NONE;
		}
		int before = table.version();
		RecordOutcome outcome =
				table.record(
						result,
						System.currentTimeMillis() / 1000L,
						NeroArcadeConfig.LEADERBOARD_MAX_ENTRIES.get(),
						names
				);
		// The version watermark rather than the outcome decides whether anything changed.
		if (table.version() != before) {
			setDirty();
			backup(server);
		}
		return outcome;
	}

	public Optional<LeaderboardTable.Board> board(String cartridgeId) {
		return table.board(cartridgeId);
	}

	public List<LeaderboardTable.Board> boardsWithBest(UUID player) {
		return table.boardsWithBest(player);
	}

	/**
	 * Changes whenever the boards change.
	 */
	public int version() {
		return table.version();
	}

	/**
	 * When the player's best on this cartridge was set, if any.
	 */
	public Optional<Long> bestSetAt(String cartridgeId, UUID player) {
		return table.bestSetAt(cartridgeId, player);
	}

	/**
	 * Retention: removes rows older than the configured days, and personal bests older than their own
	 * configured days. Returns how many rows were removed.
	 */
	public int purgeExpired(MinecraftServer server, long nowEpoch) {
		long retention = NeroArcadeConfig.LEADERBOARD_RETENTION_DAYS.get() * 86400L;
		long bestRetention = NeroArcadeConfig.PERSONAL_BEST_RETENTION_DAYS.get() * 86400L;
		int versionBefore = table.version();
		int removed = table.purgeExpired(nowEpoch, retention, bestRetention);
		if (removed > 0) {
			setDirty();
			backup(server);
		} else if (table.version() != versionBefore) {
			// Something changed without removing rows; persist it without a backup.
			setDirty();
		}
		return removed;
	}

	/**
	 * Strips one player's names from the boards. Marks dirty and backs up when anything changed.
	 */
	public void stripNames(MinecraftServer server, UUID player) {
		if (table.stripNames(player)) {
			setDirty();
			backup(server);
		}
	}

	/**
	 * Withdraws everything held for one player. Marks dirty on change so the cleared store survives
	 * a restart; a no-op call never schedules a write.
	 */
	public boolean erase(UUID player) {
		boolean changed = table.erase(player);
		if (changed) {
			setDirty();
		}
		return changed;
	}

	/**
	 * Whether anything is still held for the player.
	 */
	public boolean holds(UUID player) {
		return table.holds(player);
	}

	/** The live save-form of the table. */
	public CompoundTag saveForm() {
		return table.save();
	}

	/**
	 * Routes the recovery backup through {@link BackupHook}, with {@link SavedDataRecovery} as the
	 * fallback writer.
	 */
	public void backup(MinecraftServer server) {
		BackupHook.current().backup(server, "leaderboards", table::save,
				() -> SavedDataRecovery.backupNow(server.overworld(), TYPE, this, RECOVERY_NAME));
	}
}
