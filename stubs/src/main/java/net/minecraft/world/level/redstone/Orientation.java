// Stand-in for Minecraft's redstone Orientation: the neighbour-update direction; the stand-in level passes null, as Minecraft does without the redstone experiment.
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {}
}
