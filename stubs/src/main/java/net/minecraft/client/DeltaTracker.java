// Stand-in for Minecraft's DeltaTracker: the frame's partial-tick source handed to HUD layers (the mod never reads it).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() { };
}
