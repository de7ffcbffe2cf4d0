// Stand-in for Minecraft's NarrationElementOutput: where a widget's narration goes (the stand-in has no narrator).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
