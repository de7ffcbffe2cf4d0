// Stand-in for Minecraft's Gui: the open screen (the mod reaches it as mc.gui.screen()) and the HUD layers, recorded into a GuiGraphicsExtractor on demand.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class Gui {
    /** The GUI-scaled window size (1920x1080 at scale 2). */
    public static final int WIDTH = 960, HEIGHT = 540;

    private final Minecraft minecraft;
    private final Map<Identifier, BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new LinkedHashMap<>();
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public @Nullable Screen screen() { return screen; }

    /** Closes the open screen ({@code removed()}), then opens and sizes the next one, if any. */
    public void setScreen(@Nullable Screen next) {
        // Null only closes here; Minecraft's setScreen opens the title screen when no level is
        // loaded.
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(minecraft, WIDTH, HEIGHT);
    }

    /** Adds a HUD layer, drawn in the order added. */
    public void addLayer(Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) { layers.put(id, layer); }

    /** Runs every HUD layer into a fresh recorder. */
    public GuiGraphicsExtractor extractHud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(WIDTH, HEIGHT);
        layers.values().forEach(layer -> layer.accept(g, DeltaTracker.ONE));
        return g;
    }

    /** Draws the open screen, with the mouse at (x, y), into a fresh recorder. */
    public GuiGraphicsExtractor extractScreen(int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(WIDTH, HEIGHT);
        // Partial tick is fixed at 1.0 here; the game passes the frame's value.
        if (screen != null) screen.extractContents(g, mouseX, mouseY, 1.0F);
        return g;
    }
}
