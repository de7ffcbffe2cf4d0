/*
 * Declares every NeroArcade tunable as a typed entry on one schema, each with a key, a default,
 * bounds for numbers and a description that carries the setting's rules. The fields are static, so
 * all entries are built when the class initialises. init then hands the schema to the config
 * manager. Callers read a value with get() on the field, as the economy bridge does for its
 * prices; telemetry alone is private and read through isTelemetryEnabled. Integer and double
 * entries take their arguments as key, default, minimum, maximum, a flag and a description.
 */
package za.co.weldedor.neroarcade.config;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.config.ConfigSchema;
import za.co.weldedor.nerolandcore.config.ConfigValue;

/**
 * Every tunable lives here.
 *
 * <p>The {@code runtime.*} limits are the engine's own.
 */
public final class NeroArcadeConfig {

    /**
     * Declared first because every entry below is built from it during class initialisation.
     */
    public static final ConfigSchema SCHEMA = ConfigSchema.create("neroarcade", "NeroArcade configuration.");

    /**
     * Private, unlike the other entries; the rest of the code sees it only through
     * isTelemetryEnabled.
     */
    private static final ConfigValue<Boolean> TELEMETRY = SCHEMA.bool(
            "telemetryEnabled",
            true,
            false,
            "send anonymous, NeroArcade-only crash reports (Sentry, EU servers) - ON by default. "
                    + "Sends the stack trace, mod/MC/loader/OS/Java versions and your other installed mods' ids and versions; "
                    + "never your IP, username, UUID, world data or chat; file paths are scrubbed of your account name. "
                    + "Set false to opt out of all of it (takes effect on restart). See PRIVACY.md");

    /**
     * Defaults to 32 blocks within 8 to 64; the client-side range below can only narrow it.
     */
    public static final ConfigValue<Integer> SCREEN_RENDER_RANGE =
            SCHEMA.intRange("screenRenderRange", 32, 8, 64, true,
            "distance in blocks within which arcade screens are drawn and a nearby player keeps a cabinet awake");

    public static final ConfigValue<Double> SEAT_RANGE =
            SCHEMA.doubleRange("seatRange", 3.0, 1.5, 8.0, true,
            "distance in blocks a seated player may step away from a cabinet before their seat is released");

    /**
     * Default equals the maximum, so a server can lower this limit but never raise it.
     */
    public static final ConfigValue<Integer> MAX_ARENA_SIDE =
            SCHEMA.intRange("runtime.maxArenaSide", 32, 8, 32, true,
            "largest arena side in cells; a cartridge with a bigger arena is refused");

    /**
     * Like the arena side, the default of 256 is also the ceiling.
     */
    public static final ConfigValue<Integer> MAX_ENTITIES =
            SCHEMA.intRange("runtime.maxEntities", 256, 32, 256, true,
            "most live entities in one match; spawns beyond it do nothing");

    /**
     * At the default 30, a seat's 31st packet within one second is dropped.
     */
    public static final ConfigValue<Integer> MAX_INPUT_PACKETS_PER_SECOND =
            SCHEMA.intRange("runtime.maxInputPacketsPerSecond", 30, 10, 60, true,
            "input packets accepted per seat per second; excess packets are dropped");

    /** The floor is above the largest possible full frame. */
    public static final ConfigValue<Integer> SNAPSHOT_MAX_BYTES =
            SCHEMA.intRange("runtime.snapshotMaxBytes", 8192, 6400, 16384, true,
            "largest screen update in bytes; a bigger update is replaced by a full frame (the floor is above the largest possible full frame)");

    /**
     * At 10 updates a second and the server's 20 ticks a second, viewers get an update about every
     * 2 ticks.
     */
    public static final ConfigValue<Integer> SNAPSHOT_HZ =
            SCHEMA.intRange("runtime.snapshotHz", 10, 5, 20, true,
            "screen updates sent per second to viewers of a cabinet");

    /**
     * The default of 40 ticks is 2 seconds, so at snapshotHz 10 about every 20th update is a full
     * frame.
     */
    public static final ConfigValue<Integer> KEYFRAME_TICKS =
            SCHEMA.intRange("runtime.keyframeTicks", 40, 20, 200, true, "ticks between full-frame screen updates");

    /**
     * With the default 32, a 33rd cabinet wanting to run a match queues instead.
     */
    public static final ConfigValue<Integer> MAX_AWAKE_CABINETS =
            SCHEMA.intRange("runtime.maxAwakeCabinets", 32, 4, 128, true,
            "cabinets that may run a match at once; further cabinets queue");

    /** A cabinet with no one near it waits this long before it sleeps. */
    public static final ConfigValue<Integer> SLEEP_AFTER_TICKS =
            SCHEMA.intRange("runtime.sleepAfterTicks", 100, 40, 1200, true,
            "ticks a cabinet with no seated player and no nearby player waits before it sleeps");

    /**
     * 600 seconds is ten minutes; the allowed range spans half a minute to half an hour.
     */
    public static final ConfigValue<Integer> MAX_MATCH_SECONDS =
            SCHEMA.intRange("runtime.maxMatchSeconds", 600, 30, 1800, true,
            "longest match in seconds; a match still running at this limit ends in a draw");

    /**
     * Only affects drawing on the local client; off by default.
     */
    public static final ConfigValue<Boolean> CLIENT_SCANLINES =
            SCHEMA.bool("client.scanlines", false, false,
            "this computer only: draw arcade screens with CRT scanlines (every other row at 78 percent)");

    /**
     * 0 here is a sentinel for the server's value, not a zero range; a client set to 40 against a
     * server at 32 still draws only within 32.
     */
    public static final ConfigValue<Integer> CLIENT_SCREEN_RENDER_RANGE =
            SCHEMA.intRange("client.screenRenderRange", 0, 0, 64, false,
            "this computer only: draw arcade screens only within this many blocks (0 = the server's screenRenderRange; a larger number than the server's is capped to it)");

    // ---------- optional systems ----------

    public static final ConfigValue<Boolean> MULTIPLAYER_ENABLED =
            SCHEMA.bool("multiplayer.enabled", true, true, "if false, Link Buses join nothing and every cabinet plays on its own");

    /**
     * When off, matches still finish; only their leaderboard rows and personal bests are not
     * written.
     */
    public static final ConfigValue<Boolean> LEADERBOARDS_ENABLED =
            SCHEMA.bool("leaderboards.enabled", true, true, "if false, finished matches write no leaderboard rows or personal bests");

    public static final ConfigValue<Boolean> EXCHANGE_ENABLED =
            SCHEMA.bool("exchange.enabled", true, true, "if false, the Arcade Exchange kiosk refuses every action");

    /**
     * At the default 8 a page, a full Exchange of 200 listings fills 25 pages.
     */
    public static final ConfigValue<Integer> EXCHANGE_PAGE_SIZE =
            SCHEMA.intRange("exchange.pageSize", 8, 4, 16, true, "listings per page on the Arcade Exchange");

    // ---------- economy: off by default ----------

    /** With NeroEconomy absent this is a no-op regardless of value. */
    public static final ConfigValue<Boolean> ECONOMY_COIN_OP =
            SCHEMA.bool("economy.coinOp", false, true,
            "if true and NeroEconomy is installed, taking a cabinet seat costs economy.coinOpPrice");

    /**
     * Read by the economy bridge and widened to long there; the floor of 0 is what lets a zero
     * price skip the charge.
     */
    public static final ConfigValue<Integer> ECONOMY_COIN_OP_PRICE =
            SCHEMA.intRange("economy.coinOpPrice", 10, 0, 10000, true, "price of one cabinet seat when economy.coinOp is true");

    /**
     * Defaults to 0, so downloads stay free until an admin raises the price.
     */
    public static final ConfigValue<Integer> ECONOMY_DOWNLOAD_PRICE =
            SCHEMA.intRange("economy.downloadPrice", 0, 0, 10000, true,
            "price of one Arcade Exchange download, paid to the author (0 = free)");

    // ---------- privacy ----------

    public static final ConfigValue<Integer> LEADERBOARD_RETENTION_DAYS =
            SCHEMA.intRange("privacy.leaderboardRetentionDays", 90, 1, 365, true,
            "days a leaderboard row is kept (a row is personal data; HARD CAP 365 - a year is the longest a score is interesting, and a larger value is clamped to 365)");

    /**
     * Both retention entries top out at 365 days; this one's default sits at the cap, while
     * leaderboard rows default to 90.
     */
    public static final ConfigValue<Integer> PERSONAL_BEST_RETENTION_DAYS =
            SCHEMA.intRange("privacy.personalBestRetentionDays", 365, 1, 365, true,
            "days a personal best is kept after it was set (beating it restarts the clock; HARD CAP 365)");

    /**
     * Rows beyond this count are not kept, independent of the retention days above.
     */
    public static final ConfigValue<Integer> LEADERBOARD_MAX_ENTRIES =
            SCHEMA.intRange("privacy.leaderboardMaxEntries", 10, 1, 25, true,
            "rows kept on each cartridge's leaderboard");

    /** No eviction: an admin must unpublish. */
    public static final ConfigValue<Integer> EXCHANGE_MAX_LISTINGS =
            SCHEMA.intRange("privacy.exchangeMaxListings", 200, 1, 1000, true,
            "most games listed on the Arcade Exchange at once (no eviction: an admin unpublishes)");

    /**
     * Caps one author's share of the Exchange; at defaults, 16 per author against 200 in total.
     */
    public static final ConfigValue<Integer> LISTINGS_PER_AUTHOR =
            SCHEMA.intRange("privacy.listingsPerAuthor", 16, 1, 200, true,
            "most games one player may list on the Arcade Exchange at once (operators are exempt)");

    /**
     * Imported drafts are limited per player; the range is 1 to 32.
     */
    public static final ConfigValue<Integer> DRAFTS_PER_PLAYER =
            SCHEMA.intRange("privacy.draftsPerPlayer", 8, 1, 32, true, "imported game drafts kept per player");

    /**
     * At the default 60 seconds, a second export request within a minute must wait.
     */
    public static final ConfigValue<Integer> EXPORT_COOLDOWN_SECONDS =
            SCHEMA.intRange("privacy.exportCooldownSeconds", 60, 10, 3600, true,
            "seconds a player waits between two /neroarcade privacy export requests");

    /** Declared for the privacy disclosure; always false. */
    public static final ConfigValue<Boolean> PLAY_HISTORY =
            SCHEMA.bool("privacy.playHistory", false, true,
            "always false: NeroArcade keeps no record of which games a player played (declared for the disclosure)");

    // ---------- NeroLink: the companion app ----------

    /** Takes effect on restart. */
    public static final ConfigValue<Boolean> LINK_ENABLED =
            SCHEMA.bool("link.enabled", true, true,
            "if false, NeroArcade does not register with the NeroLink companion app (takes effect on restart)");

    /**
     * Each companion-app action has its own switch; this one covers export and the next covers
     * import.
     */
    public static final ConfigValue<Boolean> LINK_ACTION_EXPORT =
            SCHEMA.bool("link.actions.export_cartridge", true, true,
            "if false, the companion app cannot export a cartridge as a .nac file");

    public static final ConfigValue<Boolean> LINK_ACTION_IMPORT =
            SCHEMA.bool("link.actions.import_cartridge", true, true,
            "if false, the companion app cannot import a .nac file into the player's own Exchange drafts");

    /**
     * At the default 10 an hour, the description's limit of 3 a minute still refuses a fourth
     * import in the same minute.
     */
    public static final ConfigValue<Integer> LINK_IMPORT_PER_HOUR =
            SCHEMA.intRange("link.importPerHour", 10, 1, 100, true,
            "cartridge imports one player may make from the companion app per hour (also at most 3 a minute)");

    /**
     * The range runs from 5 minutes to 1440, a full day.
     */
    public static final ConfigValue<Integer> LINK_RECORD_COOLDOWN_MINUTES =
            SCHEMA.intRange("link.push.recordCooldownMinutes", 60, 5, 1440, true,
            "minutes between two 'record beaten' phone notifications for the same player and board");

    /**
     * Hours 0 to 23 on the server's clock; the default 18 sends the digest at 6 pm.
     */
    public static final ConfigValue<Integer> LINK_DIGEST_HOUR =
            SCHEMA.intRange("link.digestHour", 18, 0, 23, true,
            "server-local hour of the daily 'your cartridge was downloaded' digest");

    /**
     * Default equals the maximum, so pages can only shrink from 50.
     */
    public static final ConfigValue<Integer> LINK_LIBRARY_PAGE_SIZE =
            SCHEMA.intRange("link.libraryPageSize", 50, 10, 50, true,
            "most cartridges in one page of the companion app's library");

    // ---------- push notifications ----------

    public static final ConfigValue<Boolean> PUSH_NOTIFICATIONS_ENABLED =
            SCHEMA.bool("pushNotifications.enabled", true, true,
            "if false, NeroArcade publishes nothing to NeroLink (in-app events still update; a stored alert may still be announced generically)");

    /**
     * No instances; the class only holds static entries.
     */
    private NeroArcadeConfig() {}

    /**
     * The only way other code reads the telemetry switch.
     */
    public static boolean isTelemetryEnabled() {
        return TELEMETRY.get();
    }

    /**
     * Calling this static method initialises the class first, so every entry is already on the
     * schema when it is registered.
     */
    public static void init() {
        ConfigManager.register(SCHEMA);
    }
}
