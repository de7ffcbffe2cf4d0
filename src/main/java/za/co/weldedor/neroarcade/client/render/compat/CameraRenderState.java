/*
 * Stateless camera placeholder whose private constructor keeps INSTANCE as the only object.
 */
package za.co.weldedor.neroarcade.client.render.compat;

public final class CameraRenderState {
    public static final CameraRenderState INSTANCE = new CameraRenderState();

    private CameraRenderState() { }
}
