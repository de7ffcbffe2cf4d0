// Stand-in for NeroLandCore's palette finish: a named colour under an id.
package za.co.weldedor.nerolandcore.palette;

import net.minecraft.resources.Identifier;

public record Finish(Identifier id, String displayName, int rgb) {
    public static Finish accent(Identifier id, String displayName, int rgb) {
        return new Finish(id, displayName, rgb & 0xFFFFFF);
    }
}
