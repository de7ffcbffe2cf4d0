package za.co.weldedor.neroarcade.game;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.util.RandomSource;

/**
 * Cartridge identity. The stable {@code id} is 16 characters of the lowercase
 * RFC-4648 base32 alphabet, minted from a server {@code RandomSource}.
 */
public final class CartridgeIds {

    private CartridgeIds() {}

    public static final String GALLERY_PREFIX = "gallery";

    /** Remix lineage cap; longer lineages drop middle ancestors. */
    public static final int MAX_LINEAGE = 8;

    /** @return lineage with {@code parentId} appended, oldest-first, capped at
     *  {@link #MAX_LINEAGE} by dropping middle entries so the original
     *  ancestor stays. */
    public static List<String> remixLineage(List<String> parentLineage, String parentId) {
        List<String> out = new ArrayList<>(parentLineage);
        if (out.size() + 1 > MAX_LINEAGE) {
            List<String> kept = new ArrayList<>();
            kept.add(out.get(0));
            kept.addAll(out.subList(out.size() - (MAX_LINEAGE - 2), out.size()));
            out = kept;
        }
        out.add(parentId);
        return List.copyOf(out);
    }

    public static final int LENGTH = 16;
    public static final Pattern VALID = Pattern.compile("[a-z2-7]{16}");
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();

    public static String mint(RandomSource serverRandom) {
        long hi = serverRandom.nextLong();
        int lo = serverRandom.nextInt() & 0xFFFF;
        char[] out = new char[LENGTH];
        // top 60 bits of hi -> 12 chars; remaining 4 bits of hi + 16 bits of lo -> 4 chars
        for (int i = 0; i < 12; i++) out[i] = ALPHABET[(int) ((hi >>> (59 - 5 * i)) & 31)];
        long mid = ((hi & 0xFL) << 16) | lo;
        for (int i = 0; i < 4; i++) out[12 + i] = ALPHABET[(int) ((mid >>> (15 - 5 * i)) & 31)];
        return new String(out);
    }

    public static boolean isValid(String id) {
        return id != null && VALID.matcher(id).matches();
    }
}
