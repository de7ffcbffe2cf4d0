// Stand-in for Blaze3D's PoseStack: the renderers' transform stack; geometry goes nowhere, so a pose carries nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private final Pose last = new Pose();

    public Pose last() { return last; }

    public static final class Pose {
    }
}
