package za.co.weldedor.neroarcade.exchange;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleType;

/**
 * The bounded genre tags derived from a cartridge's modules. Tags are the modules' own
 * {@code genreTag} values, filtered by {@link #WORD} and capped at {@link #MAX_TAGS}.
 */
public final class GenreTags {
    /** Cap on tags per listing. */
    public static final int MAX_TAGS = 6;

    /** The shape every tag must match. */
    public static final Pattern WORD = Pattern.compile("[a-z]{1,16}");

    private GenreTags() {}

    /** The de-duplicated tags a cartridge's modules imply, in module-type order, capped. */
    public static List<String> of(ResolvedGame game) {
        List<String> out = new ArrayList<>();
        for (ModuleType type : ModuleType.values()) {
            for (ArcadeModule module : game.modules(type)) {
                add(out, module.genreTag());
            }
        }
        return List.copyOf(out);
    }

    static void add(List<String> tags, String word) {
        if (word == null || tags.size() >= MAX_TAGS || !WORD.matcher(word).matches()) return;
        if (!tags.contains(word)) tags.add(word);
    }

    /** The translation key a tag badge renders. */
    public static String langKey(String word) {
        return "neroarcade.tag." + word;
    }
}
