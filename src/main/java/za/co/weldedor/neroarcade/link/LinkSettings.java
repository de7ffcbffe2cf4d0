package za.co.weldedor.neroarcade.link;

import za.co.weldedor.neroarcade.config.NeroArcadeConfig;

/**
 * A read-only snapshot of the {@code link.*} and {@code exchange.*} settings the Arcade reads at the moment of
 * use. {@link #live()} is taken fresh on each call, so nothing holds a captured copy of the config.
 *
 * <p>{@link #pushEnabled} is the whole-module push switch.
 */
record LinkSettings(
        boolean moduleEnabled,
        boolean exportEnabled,
        boolean importEnabled,
        boolean exchangeEnabled,
        boolean pushEnabled,
        int importPerHour,
        int recordCooldownMinutes,
        int digestHour,
        int libraryPageSize,
        int draftsMax,
        int retentionDays,
        boolean leaderboardsEnabled) {

    /**
     * The shipped defaults: the module, both portable actions, the exchange and the arcade's global push
     * switch all on.
     */
    static final LinkSettings DEFAULTS = new LinkSettings(
            true, true, true, true, true,
            10, 60, 18, 50, 8, 90, true);

    /** A fresh snapshot of the live config. */
    static LinkSettings live() {
        return new LinkSettings(
                NeroArcadeConfig.LINK_ENABLED.get(),
                NeroArcadeConfig.LINK_ACTION_EXPORT.get(),
                NeroArcadeConfig.LINK_ACTION_IMPORT.get(),
                NeroArcadeConfig.EXCHANGE_ENABLED.get(),
                NeroArcadeConfig.PUSH_NOTIFICATIONS_ENABLED.get(),
                NeroArcadeConfig.LINK_IMPORT_PER_HOUR.get(),
                NeroArcadeConfig.LINK_RECORD_COOLDOWN_MINUTES.get(),
                NeroArcadeConfig.LINK_DIGEST_HOUR.get(),
                NeroArcadeConfig.LINK_LIBRARY_PAGE_SIZE.get(),
                NeroArcadeConfig.DRAFTS_PER_PLAYER.get(),
                NeroArcadeConfig.LEADERBOARD_RETENTION_DAYS.get(),
                NeroArcadeConfig.LEADERBOARDS_ENABLED.get());
    }

    /** Whether the portable export is advertisable — needs the action AND the exchange it publishes into. */
    boolean exportAvailable() {
        return exportEnabled && exchangeEnabled;
    }

    /** Whether the portable import is accepted — needs the action AND the exchange it imports into. */
    boolean importAvailable() {
        return importEnabled && exchangeEnabled;
    }

    /** A copy with the push switch replaced. */
    LinkSettings withPush(boolean value) {
        return new LinkSettings(moduleEnabled, exportEnabled, importEnabled, exchangeEnabled, value,
                importPerHour, recordCooldownMinutes, digestHour, libraryPageSize, draftsMax,
                retentionDays, leaderboardsEnabled);
    }

    /** A copy with the export, import and exchange switches replaced. */
    LinkSettings withActions(boolean export, boolean imports, boolean exchange) {
        return new LinkSettings(moduleEnabled, export, imports, exchange, pushEnabled,
                importPerHour, recordCooldownMinutes, digestHour, libraryPageSize, draftsMax,
                retentionDays, leaderboardsEnabled);
    }

    /** A copy with the hourly import limit replaced. */
    LinkSettings withImportPerHour(int value) {
        return new LinkSettings(moduleEnabled, exportEnabled, importEnabled, exchangeEnabled, pushEnabled,
                value, recordCooldownMinutes, digestHour, libraryPageSize, draftsMax,
                retentionDays, leaderboardsEnabled);
    }
}
