/*
 * Plain data holder: public mutable fields carried alongside the base block entity render state,
 * with no logic of its own.
 */
package za.co.weldedor.neroarcade.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Extracted render state for the marquee.
 */
public class MarqueeRenderState extends BlockEntityRenderState {
    public int quarterTurns;
    /**
     * Defaults to 1 rather than the int default of 0.
     */
    public int scale = 1;
    /**
     * Both identifiers may stay null, so readers must check before use.
     */
    @Nullable public Identifier main;
    @Nullable public Identifier strip;
    public boolean idle;
}
