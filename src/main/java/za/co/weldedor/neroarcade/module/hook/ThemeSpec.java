package za.co.weldedor.neroarcade.module.hook;

import net.minecraft.resources.Identifier;

/** What a {@link ThemeModule} supplies. */
public record ThemeSpec(Identifier paletteId, Identifier spriteSetId,
                        Identifier soundStart, Identifier soundPickup, Identifier soundEnd) {
}
