// Stand-in for Minecraft's Options: the client settings, only passed along (to KeyboardInput) by the mod.
package net.minecraft.client;

public class Options {
}
