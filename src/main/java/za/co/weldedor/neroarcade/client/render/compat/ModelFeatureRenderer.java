/*
 * Uninstantiable holder; neither it nor CrumblingOverlay can be built from outside, so the bridge
 * passes null.
 */
package za.co.weldedor.neroarcade.client.render.compat;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() { }

    public static final class CrumblingOverlay {
        private CrumblingOverlay() { }
    }
}
