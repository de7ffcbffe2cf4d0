// Stand-in for Minecraft's RotationSegment: the 16-step rotation of standing signs (0 = south, clockwise).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class RotationSegment {
    private RotationSegment() {}

    /** The segment a horizontal direction faces: south 0, west 4, north 8, east 12. */
    public static int convertToSegment(Direction direction) { return direction.get2DDataValue() * 4; }
}
