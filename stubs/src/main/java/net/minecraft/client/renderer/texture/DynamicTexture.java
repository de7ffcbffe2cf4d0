// Stand-in for Minecraft's DynamicTexture: a texture painted from code; its NativeImage pixels are the texture itself.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() { return pixels; }

    /** There is no GPU copy to refresh: the pixels are the texture. */
    public void upload() {
    }
}
