// Stand-in for Fabric API's HudElementRegistry: adds HUD layers to the client's GUI.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        Minecraft.getInstance().gui.addLayer(id, element::render);
    }
}
