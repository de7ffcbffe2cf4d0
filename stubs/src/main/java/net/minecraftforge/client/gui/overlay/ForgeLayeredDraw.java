// Stand-in for Forge's ForgeLayeredDraw: the HUD's layers by id, drawn in the order added.
package net.minecraftforge.client.gui.overlay;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw {
    private final Map<Identifier, ForgeLayer> layers = new LinkedHashMap<>();

    public ForgeLayeredDraw add(Identifier id, ForgeLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("Layer " + id + " already added");
        return this;
    }

    /** Draws every layer, in order (how the host draws the HUD each frame). */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        layers.values().forEach(layer -> layer.render(graphics, deltaTracker));
    }
}
