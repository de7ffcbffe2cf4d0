// Stand-in for Minecraft's ModelFeatureRenderer: only its CrumblingOverlay type (block-breaking progress) is passed along by the mod.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static final class CrumblingOverlay {
    }
}
