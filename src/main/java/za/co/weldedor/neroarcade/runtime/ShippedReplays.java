package za.co.weldedor.neroarcade.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;

/**
 * The reference replays that ship as resources under {@code data/neroarcade/arcade_replays/}.
 *
 * <p>Missing or malformed shipped JSON is skipped with a warning rather than failing the load.
 */
public final class ShippedReplays {
    /** Resource root for the shipped recordings (with trailing slash). */
    public static final String ROOT = "/data/neroarcade/arcade_replays/";
    public static final String CREDIT = "Gallery";

    /** The shipped replay slugs, in load order. */
    public static final List<String> SLUGS = List.of(
            "paddle_duel",
            "serpent_garden",
            "stack_nine",
            "drone_maze",
            "lane_hopper",
            "hot_seat_orbs",
            "tandem_sweep",
            "vault_run",
            "gunner_ring",
            "shrink_island",
            "mirror_pulse",
            "float_lane",
            "four_way_rally",
            "crate_catch",
            "blind_tube",
            "stack_duel"
    );

    /** Loaded replays, filled on first access. */
    private static volatile @Nullable Map<String, Replay> cache;

    private ShippedReplays() {
    }

    /** Every shipped reference replay, keyed by slug, in {@link #SLUGS} order. Read once; cached. */
    public static Map<String, Replay> all() {
        Map<String, Replay> current = cache;
        if (current == null) {
            Map<String, Replay> loaded = new LinkedHashMap<>();
            for (String slug : SLUGS) {
                Replay replay = read(slug);
                if (replay != null) {
                    loaded.put(slug, replay);
                }
            }
            current = Collections.unmodifiableMap(loaded);
            cache = current;
        }
        return current;
    }

    public static Optional<Replay> bySlug(String slug) {
        return Optional.ofNullable(all().get(slug));
    }

    /** The shipped recording of the named cartridge, if one exists. */
    public static Optional<Replay> forCartridge(String cartridgeId) {
        if (cartridgeId == null || cartridgeId.isEmpty()) {
            return Optional.empty();
        }
        for (Replay replay : all().values()) {
            if (replay.gameDef().id().equals(cartridgeId)) {
                return Optional.of(replay);
            }
        }
        return Optional.empty();
    }

    /** Parses replay JSON; returns empty on any parse or decode failure. */
    public static Optional<Replay> parse(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return Replay.CODEC.parse(JsonOps.INSTANCE, element).result();
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    private static @Nullable Replay read(String slug) {
        String path = ROOT + slug + ".json";
        try (InputStream in = ShippedReplays.class.getResourceAsStream(path)) {
            if (in == null) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] shipped replay {} is missing", path);
                return null;
            }
            Optional<Replay> replay = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (replay.isEmpty()) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] shipped replay {} could not be read", path);
            }
            return replay.orElse(null);
        } catch (IOException e) {
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] shipped replay {} could not be read ({})",
                    path, e.getClass().getSimpleName());
            return null;
        }
    }
}
