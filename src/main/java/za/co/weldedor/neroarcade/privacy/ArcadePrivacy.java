package za.co.weldedor.neroarcade.privacy;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.bench.LoadedBenches;
import za.co.weldedor.neroarcade.board.LeaderboardStore;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.data.NeroArcadeData;
import za.co.weldedor.neroarcade.exchange.Exchange;
import za.co.weldedor.neroarcade.exchange.ExchangeStore;
import za.co.weldedor.neroarcade.server.ServerHooks;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;

/**
 * The erase + export surface for NeroArcade's state.
 *
 * <p>Erasure works through the stores registered with {@link NeroArcadeData}:
 * {@link LoadedBenches#ERASER} and {@link #EXPORTS_ERASER} remove their slice
 * of a player when an erase runs. Export is read-only and the document is
 * built fresh on every request.
 *
 * <p>The only scheduled work is pruning expired export files, done once every
 * {@link #SWEEP_INTERVAL_TICKS} server ticks.
 */
public final class ArcadePrivacy {
    private ArcadePrivacy() {}

    static void registerCoreExport() {
        PlayerDataExport.register(
                CORE_SECTION,
                (server, subject) -> document(server, subject, System.currentTimeMillis()));
    }

    /** The section key this mod registers under in the core export. */
    private static final String CORE_SECTION = "neroarcade";

    /** Retention-sweep cadence in server ticks. */
    public static final int SWEEP_INTERVAL_TICKS = 20 * 60 * 60;

    /** How often a player may request an export. */
    public static final ExportCooldown COOLDOWN = new ExportCooldown();

    /** Forgets this player's export cooldown and deletes their written export files. */
    public static final NeroArcadeData.StoreEraser EXPORTS_ERASER =
            new NeroArcadeData.StoreEraser() {
                @Override public String name() { return "exports"; }

                @Override
                public void erase(MinecraftServer server, UUID player) {
                    if (player == null) return;
                    COOLDOWN.forget(player);
                    Path directory = PrivacyExport.directory(server);
                    PrivacyExport.delete(directory, player);
                }

                @Override public void backupNow(MinecraftServer server) { /* nothing saved-data backed */ }
            };

    /** Strips a loaded bench's credit name when the opt-in is withdrawn. */
    static final CreditOptIn.OptOutListener BENCH_CREDIT_OPT_OUT =
            (server, player) -> LoadedBenches.stripCredit(player);

    private static MinecraftServer sweptFor;
    private static long ticksSinceSweep;
    private static boolean initialised;

    public static synchronized void init() {
        if (initialised) return; // registers only once
        initialised = true;

        NeroArcadeData.addStore(LoadedBenches.ERASER);
        NeroArcadeData.addStore(EXPORTS_ERASER);
        registerCoreExport();
        CreditOptIn.onOptOut(BENCH_CREDIT_OPT_OUT);
        ServerHooks.onTick(ArcadePrivacy::onServerTick);
        ServerHooks.onStopping(
                server -> {
                    COOLDOWN.clear();
                    LoadedBenches.clear();
                    sweptFor = null;
                    ticksSinceSweep = 0;
                });
    }

    /**
     * Builds the document for this subject as of {@code nowMillis}, joining the
     * stored data with the facts that exist only while the player is here.
     */
    static JsonObject document(MinecraftServer server, UUID subject, long nowMillis) {
        return PrivacyExport.build(subject,
                LeaderboardStore.get(server),
                ExchangeStore.get(server),
                CreditOptIn.get(server),
                settings(),
                new PrivacyExport.Live(SeatRegistry.SERVER.isSeated(subject), Exchange.HEARTS.heartsGiven(subject)),
                nowMillis);
    }

    /** Every store an erase touches, in one place. */
    public static List<NeroArcadeData.StoreEraser> erasers() {
        return List.of(LoadedBenches.ERASER, EXPORTS_ERASER);
    }

    /** Writes a privacy export for the subject, unless their cooldown is still running. */
    public static ExportResult export(MinecraftServer server, UUID subject) {
        long now = System.currentTimeMillis();
        long retrySeconds = COOLDOWN.tryAcquire(
                subject, now, NeroArcadeConfig.EXPORT_COOLDOWN_SECONDS.get() * 1000L);
        if (retrySeconds > 0) {
            return new ExportResult.Cooldown(retrySeconds);
        }
        try {
            JsonObject document = ArcadePrivacy.document(server, subject, now);
            Path directory = PrivacyExport.directory(server);
            String written = PrivacyExport.write(directory, subject, document);
            return new ExportResult.Written(written);
        } catch (IOException | RuntimeException failure) {
            // Report a result instead of throwing, and log only the exception type.
            // Refund the window too - a failed export must not start a cooldown.
            COOLDOWN.refund(subject);
            NeroArcadeCommon.LOGGER.warn(
                    "[NeroArcade] a privacy export could not be written ({}).", failure.getClass().getName());
            return new ExportResult.Failed();
        }
    }

    public sealed interface ExportResult {
        record Written(String relativePath) implements ExportResult {}

        record Cooldown(long secondsLeft) implements ExportResult {}

        record Failed() implements ExportResult {}
    }

    /** The per-file retention windows, from config. */
    public static PrivacyExport.Settings settings() {
        return new PrivacyExport.Settings(
                NeroArcadeConfig.LEADERBOARD_RETENTION_DAYS.get(),
                NeroArcadeConfig.PERSONAL_BEST_RETENTION_DAYS.get(),
                /* bench graveyard */ 30);
    }

    static void onServerTick(MinecraftServer server) {
        // A new server starts at a full interval so its first tick sweeps.
        if (sweptFor != server) {
            sweptFor = server;
            ticksSinceSweep = SWEEP_INTERVAL_TICKS;
        }
        if (++ticksSinceSweep < SWEEP_INTERVAL_TICKS) return;
        ticksSinceSweep = 0;

        Path directory = PrivacyExport.directory(server);
        int removed = PrivacyExport.purgeExpired(directory, System.currentTimeMillis());
        if (removed > 0) {
            NeroArcadeCommon.LOGGER.debug("[NeroArcade] export retention removed {} file(s)", removed);
        }
    }
}
