/*
 * Mutable per-frame render data; the legacy renderer bridge sets lightCoords before extraction
 * runs.
 */
package za.co.weldedor.neroarcade.client.render.compat;

public class BlockEntityRenderState {
    public int lightCoords;
}
