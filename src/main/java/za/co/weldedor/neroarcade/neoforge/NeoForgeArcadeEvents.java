/*
 * Hooks four listeners onto the NeoForge game bus, each handing the event's command dispatcher,
 * server or player to shared arcade code. The listener type comes from each lambda's parameter
 * type. Calling register twice would add every listener twice.
 */
package za.co.weldedor.neroarcade.neoforge;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import za.co.weldedor.neroarcade.command.ArcadeCommands;
import za.co.weldedor.neroarcade.server.ServerHooks;

/** NeoForge game-bus event wiring that forwards to the shared server hooks. */
public final class NeoForgeArcadeEvents {

    private NeoForgeArcadeEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                ArcadeCommands.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) ->
                ServerHooks.fireStopping(event.getServer()));
        // Post fires once at the end of every server tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
                ServerHooks.fireTick(event.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // The event holds a Player, so the pattern match forwards only server-side players.
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerHooks.firePlayerLeave(player);
            }
        });
    }
}
