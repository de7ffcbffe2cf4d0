// Stand-in for Minecraft's RenderType: how geometry is drawn (a named kind and its texture).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
