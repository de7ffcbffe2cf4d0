/*
 * Plain data holder on top of BlockEntityRenderState: a quarter-turn count plus a nullable screen
 * texture identifier and nullable marquee string.
 */
package za.co.weldedor.neroarcade.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class ArcadeCabinetRenderState extends BlockEntityRenderState {

    public int quarterTurns;

    @Nullable
    public Identifier screen;

    @Nullable
    public String marquee;
}
