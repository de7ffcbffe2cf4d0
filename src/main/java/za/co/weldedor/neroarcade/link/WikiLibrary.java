package za.co.weldedor.neroarcade.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;

/**
 * The in-game wiki the companion app reads: markdown pages shipped under
 * {@code assets/neroarcade/wiki/}, listed in order by {@code index.json} ({@code {"slug": "Title", ...}}).
 * Only a slug named in the index is ever read.
 */
final class WikiLibrary {
    private static final String ROOT = "/assets/neroarcade/wiki/";
    private static volatile @Nullable List<Page> index;

    private WikiLibrary() {}

    /** One page of the index. */
    record Page(String slug, String title) {}

    /** The pages, in index order. */
    static Iterable<Page> pages() {
        List<Page> local = index;
        if (local == null) {
            local = load();
            index = local;
        }
        return local;
    }

    /** The page's title, or the slug itself when the index has no such page. */
    static String titleOf(String slug) {
        for (Page page : pages()) {
            if (page.slug().equals(slug)) return page.title();
        }
        return slug;
    }

    /** The page's markdown; empty for a slug the index does not name. */
    static Optional<String> content(String slug) {
        for (Page page : pages()) {
            if (page.slug().equals(slug)) return read(ROOT + slug + ".md");
        }
        return Optional.empty();
    }

    private static List<Page> load() {
        List<Page> out = new ArrayList<>();
        read(ROOT + "index.json").ifPresent(text -> {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                    out.add(new Page(e.getKey(), e.getValue().getAsString()));
                }
            } catch (RuntimeException bad) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] wiki index is unreadable ({})", bad.getClass().getSimpleName());
            }
        });
        return List.copyOf(out);
    }

    private static Optional<String> read(String path) {
        try (InputStream in = WikiLibrary.class.getResourceAsStream(path)) {
            if (in == null) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] wiki resource {} is missing", path);
                return Optional.empty();
            }
            return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] wiki resource {} could not be read", path);
            return Optional.empty();
        }
    }
}
