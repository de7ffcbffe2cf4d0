package za.co.weldedor.neroarcade.privacy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.board.LeaderboardStore;
import za.co.weldedor.neroarcade.board.LeaderboardTable;
import za.co.weldedor.neroarcade.exchange.Draft;
import za.co.weldedor.neroarcade.exchange.ExchangeStore;
import za.co.weldedor.neroarcade.exchange.Listing;

/**
 * Builds, writes and cleans up a player's data export: their personal bests and top-ten rows,
 * every Exchange listing they published or authored, their Game Bench drafts, and their live
 * presence, together with notes on what the file does not contain and how long it is kept.
 *
 * <p>The builder is pure: it reads the stores it is handed and returns a {@link JsonObject}.
 * Reading and writing files is {@link #write} / {@link #delete}.
 *
 * <p>Exports live under the world's {@code neroarcade/exports/} directory, one file per player
 * named by their uuid. {@linkplain #delete(Path, UUID) delete} removes one player's export, and
 * {@linkplain #purgeExpired(Path, long) purgeExpired} removes every export older than
 * {@link #RETENTION_DAYS} days.
 */
public final class PrivacyExport {
    /** Export schema version. */
    public static final int FORMAT_VERSION = 1;
    /** Exports older than this many days are deleted by the retention sweep. */
    public static final int RETENTION_DAYS = 7;
    /** Where exports are written, relative to the world root. */
    public static final String RELATIVE_DIR = "neroarcade/exports";

    private static final long DAY_MS = 86_400_000L;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .create();

    /**
     * Owner-only access for export files and their directory. Best-effort: a filesystem without
     * POSIX permissions keeps its ambient policy rather than failing the export.
     */
    private static final Set<PosixFilePermission> OWNER_FILE =
            PosixFilePermissions.fromString("rw-------");
    private static final Set<PosixFilePermission> OWNER_DIRECTORY =
            PosixFilePermissions.fromString("rwx------");

    /** When set, used as the export directory instead of the world path. */
    @Nullable
    private static volatile Path directoryOverride;

    /** Player facts that live in memory rather than in the stores. */
    public record Live(boolean seated, int heartsGivenThisSession) {
        public static final Live NONE = new Live(false, 0);
    }

    /** The configured retention figures, quoted in the export's privacy block. */
    public record Settings(int leaderboardRetentionDays, int personalBestRetentionDays,
            int draftRetentionDays) {}

    private PrivacyExport() {}

    /**
     * Composes the export document for {@code subject}.
     *
     * @param leaderboards the leaderboard store, or null when unavailable
     * @param exchange the Exchange store, or null when unavailable
     * @param credit the opt-in set, or null when unavailable
     * @param settings the retention figures quoted in the privacy block
     * @param live the player's live facts
     * @param nowMillis the export time
     */
    public static JsonObject build(UUID subject, @Nullable LeaderboardStore leaderboards,
            @Nullable ExchangeStore exchange, @Nullable CreditOptIn credit, Settings settings,
            Live live, long nowMillis) {
        JsonObject root = new JsonObject();
        root.addProperty("mod", "neroarcade");
        root.addProperty("format", FORMAT_VERSION);
        root.addProperty("exported_at", Instant.ofEpochMilli(nowMillis).toString());
        root.addProperty("subject", subject.toString());

        JsonObject privacy = new JsonObject();
        privacy.addProperty("credit_opt_in", credit != null && credit.isOnHere(subject));
        privacy.addProperty("leaderboard_retention_days", settings.leaderboardRetentionDays());
        privacy.addProperty("personal_best_retention_days", settings.personalBestRetentionDays());
        privacy.addProperty("draft_retention_days", settings.draftRetentionDays());
        privacy.addProperty("play_history", false);
        root.add("privacy", privacy);

        JsonArray personalBests = new JsonArray();
        if (leaderboards != null) {
            for (LeaderboardTable.Board board : leaderboards.boardsWithBest(subject)) {
                JsonObject block = new JsonObject();
                block.addProperty("cartridge", board.cartridgeId());
                block.addProperty("best", board.personalBest().get(subject));
                Optional<Long> at = leaderboards.bestSetAt(board.cartridgeId(), subject)
                        .filter(value -> value >= 0);
                if (at.isPresent()) {
                    block.addProperty("best_set_at",
                            Instant.ofEpochSecond(at.get()).toString());
                } else {
                    block.add("best_set_at", JsonNull.INSTANCE);
                }
                block.add("top_row", topRow(board, subject));
                personalBests.add(block);
            }
        }
        root.add("personal_bests", personalBests);

        JsonArray listings = new JsonArray();
        JsonArray drafts = new JsonArray();
        if (exchange != null) {
            for (Listing listing : exchange.browse()) {
                boolean published = listing.authorUuid().equals(subject);
                boolean authored = listing.gameDef().authorUuid()
                        .filter(subject::equals).isPresent();
                if (published || authored) {
                    JsonObject block = new JsonObject();
                    block.addProperty("listing", listing.listingId());
                    block.addProperty("cartridge", listing.cartridgeId());
                    block.addProperty("title", listing.title());
                    block.addProperty("revision", listing.gameDef().revision());
                    block.addProperty("published_at",
                            Instant.ofEpochSecond(listing.publishedAt()).toString());
                    block.addProperty("plays", listing.plays());
                    block.addProperty("hearts", listing.hearts());
                    JsonArray tags = new JsonArray();
                    for (String tag : listing.genreTags()) {
                        tags.add(tag);
                    }
                    block.add("genre_tags", tags);
                    if (listing.credit().isPresent()) {
                        block.addProperty("credit", listing.credit().get());
                    } else {
                        block.add("credit", JsonNull.INSTANCE);
                    }
                    block.addProperty("you_are", authored ? "author" : "publisher");
                    listings.add(block);
                }
            }
            for (Draft draft : exchange.drafts(subject)) {
                JsonObject block = new JsonObject();
                block.addProperty("cartridge", draft.cartridgeId());
                block.addProperty("title", draft.gameDef().title());
                block.addProperty("created_at",
                        Instant.ofEpochSecond(draft.createdAt()).toString());
                block.addProperty("deleted_after",
                        Instant.ofEpochSecond(draft.createdAt()
                                + settings.draftRetentionDays() * 86_400L).toString());
                drafts.add(block);
            }
        }
        root.add("listings", listings);
        root.add("drafts", drafts);

        JsonObject liveBlock = new JsonObject();
        liveBlock.addProperty("seated", live.seated());
        liveBlock.addProperty("hearts_given_this_session", live.heartsGivenThisSession());
        root.add("live", liveBlock);

        JsonObject notes = new JsonObject();
        notes.addProperty("others", "No other player appears in this file. Plays and hearts on a "
                + "listing are aggregate counts; the server keeps no record of who played or hearted.");
        notes.addProperty("items", "Cartridges are items. A cartridge you saved carries your player "
                + "id (and your name only if credit was on) wherever it is: inventories, chests, a "
                + "cabinet, the duplicator, or a Game Bench's draft. The server cannot list items, "
                + "so they are not in this file.");
        notes.addProperty("milestones", "Your arcade milestones (first cartridge, first published, "
                + "first versus win) are yes/no flags in Weldedor Core's progression store; Core "
                + "exports and erases them.");
        notes.addProperty("erasure", "'/weldedor data eraseme' removes everything above, "
                + "unpublishes your listings, replaces you as the author of any other stored game "
                + "with an anonymous marker, and deletes this file.");
        notes.addProperty("retention", "This file is deleted after " + RETENTION_DAYS + " days.");
        root.add("notes", notes);
        return root;
    }

    /** The player's own top-ten row — rank, score, when, and their top-ten name. */
    private static JsonElement topRow(LeaderboardTable.Board board, UUID subject) {
        List<LeaderboardTable.Entry> top = new ArrayList<>(board.top());
        int rank = 0;
        int lastScore = Integer.MIN_VALUE;
        for (int i = 0; i < top.size(); i++) {
            LeaderboardTable.Entry entry = top.get(i);
            // Equal scores share a rank.
            if (i == 0 || entry.score() != lastScore) {
                rank = i + 1;
                lastScore = entry.score();
            }
            if (entry.uuid().equals(subject)) {
                JsonObject row = new JsonObject();
                row.addProperty("rank", rank);
                row.addProperty("score", entry.score());
                row.addProperty("at", Instant.ofEpochSecond(entry.at()).toString());
                if (entry.name() != null) {
                    row.addProperty("name", entry.name());
                } else {
                    row.add("name", JsonNull.INSTANCE);
                }
                return row;
            }
        }
        return JsonNull.INSTANCE;
    }

    /** Pretty-printed JSON text for {@code document}. */
    public static String toJson(JsonObject document) {
        return GSON.toJson(document);
    }

    /** Redirects the export directory to {@code directory}; {@code null} restores the world path. */
    public static void overrideDirectory(@Nullable Path directory) {
        directoryOverride = directory;
    }

    /** Where exports live for {@code server}'s world, or null without a server. */
    @Nullable
    public static Path directory(@Nullable MinecraftServer server) {
        Path forced = directoryOverride;
        if (forced != null) {
            return forced;
        }
        return server == null ? null : directory(server.getWorldPath(LevelResource.ROOT));
    }

    /** The export directory beneath {@code worldRoot}. */
    public static Path directory(Path worldRoot) {
        return worldRoot.resolve("neroarcade").resolve("exports").normalize();
    }

    /** The export file for {@code subject} within {@code directory}. */
    public static Path file(Path directory, UUID subject) {
        return file(directory, String.valueOf(subject));
    }

    /** Builds and validates a contained export filename before it is trusted as a path. */
    static Path file(Path directory, String name) {
        Path root = directory.normalize();
        Path output = root.resolve(name + ".json").normalize();
        if (!output.startsWith(root) || output.getParent() == null
                || !output.getParent().equals(root)) {
            throw new IllegalStateException("Unsafe export path");
        }
        return output;
    }

    /** Location of {@code subject}'s export, relative to the world root. */
    public static String relativePath(UUID subject) {
        return RELATIVE_DIR + "/" + subject + ".json";
    }

    /**
     * Writes the export document, replacing any earlier one for the subject, and restricts it to
     * owner-only access where the filesystem allows.
     *
     * @return the relative location ({@link #relativePath})
     */
    public static String write(Path directory, UUID subject, JsonObject document)
            throws IOException {
        Path output = file(directory, subject);
        Files.createDirectories(directory);
        try {
            Files.setPosixFilePermissions(directory, OWNER_DIRECTORY);
        } catch (UnsupportedOperationException | IOException ignored) {
            // No POSIX permissions on this filesystem; the ambient policy stands.
        }
        try {
            // Harden a pre-existing file too, not just a newly-created one.
            if (Files.exists(output)) {
                Files.setPosixFilePermissions(output, OWNER_FILE);
            } else {
                Files.createFile(output, PosixFilePermissions.asFileAttribute(OWNER_FILE));
            }
        } catch (UnsupportedOperationException ignored) {
            // Non-POSIX filesystem: the write below runs with ambient permissions.
        }
        Files.writeString(output, toJson(document), StandardCharsets.UTF_8);
        return relativePath(subject);
    }

    /**
     * Deletes {@code subject}'s export. Never throws.
     *
     * @return true only when a file was actually removed
     */
    public static boolean delete(@Nullable Path directory, UUID subject) {
        if (directory == null || subject == null) {
            return false;
        }
        try {
            return Files.deleteIfExists(file(directory, subject));
        } catch (IOException | RuntimeException failure) {
            NeroArcadeCommon.LOGGER.warn(
                    "[NeroArcade] an export file could not be deleted ({}).",
                    failure.getClass().getName());
            return false;
        }
    }

    /** Whether an export currently exists for {@code subject}. */
    public static boolean exists(@Nullable Path directory, UUID subject) {
        try {
            return directory != null && subject != null
                    && Files.exists(file(directory, subject));
        } catch (RuntimeException ignored) {
            // A name that cannot be a safe export path cannot have an export.
            return false;
        }
    }

    /**
     * Deletes every export older than {@link #RETENTION_DAYS}, by file modification time. Never
     * throws — a failed sweep leaves files for the next one.
     *
     * @return the number of files removed
     */
    public static int purgeExpired(@Nullable Path directory, long nowMillis) {
        if (directory == null || !Files.isDirectory(directory)) {
            return 0;
        }
        long cutoff = nowMillis - RETENTION_DAYS * DAY_MS;
        int removed = 0;
        try (Stream<Path> entries = Files.list(directory)) {
            for (Path entry : entries.toList()) {
                if (!Files.isRegularFile(entry)
                        || !entry.getFileName().toString().endsWith(".json")) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(entry).toMillis();
                if (modified <= cutoff && Files.deleteIfExists(entry)) {
                    removed++;
                }
            }
        } catch (IOException | RuntimeException failure) {
            NeroArcadeCommon.LOGGER.warn(
                    "[NeroArcade] export retention sweep failed ({}).", failure.getClass().getName());
        }
        return removed;
    }
}
