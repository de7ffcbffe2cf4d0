// Stand-in for Forge's ForgeLayer: one HUD layer, drawn each frame.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface ForgeLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
