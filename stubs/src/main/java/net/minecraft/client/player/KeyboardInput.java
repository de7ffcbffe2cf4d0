// Stand-in for Minecraft's KeyboardInput: the player's ordinary keyboard movement input (the stand-in walks nowhere).
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends ClientInput {
    /**
     * Options is ignored; Minecraft's KeyboardInput reads its key mappings each tick.
     */
    public KeyboardInput(Options options) {
    }
}
