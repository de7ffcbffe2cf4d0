/*
 * Adds a HUD layer to Forge's layered GUI drawing, and that layer's renderer passes only the
 * graphics object to ArcadeHud.render.
 */
package za.co.weldedor.neroarcade.forge;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import za.co.weldedor.neroarcade.client.hud.ArcadeHud;

/** Registers the Arcade HUD layer. */
final class ForgeHudOverlays {
    /**
     * Fully qualified name of the event type that register listens for.
     */
    static final String EVENT_CLASS = "net.minecraftforge.client.event.AddGuiOverlayLayersEvent";

    private ForgeHudOverlays() {
    }

    static void register(FMLJavaModLoadingContext context) {
        // Subscribes on the event's static BUS, so each firing appends the layer with the id
        // neroarcade:arcade_hud.
        AddGuiOverlayLayersEvent.BUS.addListener((AddGuiOverlayLayersEvent event) ->
                event.getLayeredDraw().add(
                        Identifier.fromNamespaceAndPath("neroarcade", "arcade_hud"),
                        (GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) -> ArcadeHud.render(graphics)
                ));
    }
}
