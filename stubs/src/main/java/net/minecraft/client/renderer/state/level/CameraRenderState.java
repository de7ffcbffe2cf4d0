// Stand-in for Minecraft's CameraRenderState: the camera as a renderer's submit sees it (the mod's renderers do not read it).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
