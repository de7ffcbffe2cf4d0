/*
 * Wires server-side game events into the mod: command registration hands the dispatcher to
 * ArcadeCommands, while server stopping, each post-phase server tick and player logout go to the
 * matching ServerHooks methods. register must run once during mod setup, before these events fire,
 * or no hook is attached.
 */
package za.co.weldedor.neroarcade.forge;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import za.co.weldedor.neroarcade.command.ArcadeCommands;
import za.co.weldedor.neroarcade.server.ServerHooks;

public final class ForgeArcadeEvents {

    private ForgeArcadeEvents() {
    }

    public static void register() {
        RegisterCommandsEvent.BUS.addListener((RegisterCommandsEvent event) ->
                ArcadeCommands.register(event.getDispatcher()));

        ServerStoppingEvent.BUS.addListener((ServerStoppingEvent event) ->
                ServerHooks.fireStopping(event.getServer()));

        TickEvent.ServerTickEvent.Post.BUS.addListener((TickEvent.ServerTickEvent.Post event) ->
                ServerHooks.fireTick(event.server()));

        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // The event exposes a general player entity, so only ServerPlayer instances reach the
            // hook; any other player type is ignored.
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                ServerHooks.firePlayerLeave(serverPlayer);
            }
        });
    }
}
