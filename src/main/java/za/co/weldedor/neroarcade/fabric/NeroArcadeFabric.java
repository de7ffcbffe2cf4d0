/*
 * Fabric entry point for the server and common side. It logs startup, runs the shared
 * initialisation and registers the common network packets. It then hooks command registration,
 * server stopping, end of each server tick and player disconnect into ArcadeCommands and
 * ServerHooks. The hooked handlers run later, when Fabric fires each event, not during
 * initialisation.
 */
package za.co.weldedor.neroarcade.fabric;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.command.ArcadeCommands;
import za.co.weldedor.neroarcade.server.ServerHooks;

public final class NeroArcadeFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        NeroArcadeCommon.LOGGER.info("[NeroArcade] Fabric bootstrap");
        NeroArcadeCommon.init();
        FabricArcadeNetwork.registerCommon();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                ArcadeCommands.register(dispatcher));

        ServerLifecycleEvents.SERVER_STOPPING.register(ServerHooks::fireStopping);
        ServerTickEvents.END_SERVER_TICK.register(ServerHooks::fireTick);
        // Only the disconnecting player's entity is passed on to ServerHooks; the server argument
        // is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> ServerHooks.firePlayerLeave(handler.player));
    }
}
