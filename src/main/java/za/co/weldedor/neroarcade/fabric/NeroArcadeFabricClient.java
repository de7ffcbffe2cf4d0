/*
 * Fabric client entry point that wires the mod's client features into Fabric and vanilla
 * registries: client networking, client state setup, menu screens, block entity renderers, client
 * commands, a HUD layer, key mappings, a per-tick update and cache clearing on disconnect.
 * Everything here is registration. The registered lambdas run only when the game opens a menu,
 * renders, runs a command, ticks or disconnects.
 */
package za.co.weldedor.neroarcade.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.client.ArcadeClient;
import za.co.weldedor.neroarcade.client.GalleryCapture;
import za.co.weldedor.neroarcade.client.hud.ArcadeHud;
import za.co.weldedor.neroarcade.client.input.ArcadeKeys;
import za.co.weldedor.neroarcade.client.render.ArcadeCabinetRenderer;
import za.co.weldedor.neroarcade.client.render.DuplicatorRenderer;
import za.co.weldedor.neroarcade.client.render.ExchangeRenderer;
import za.co.weldedor.neroarcade.client.render.GameBenchRenderer;
import za.co.weldedor.neroarcade.client.render.MarqueeScreenRenderer;
import za.co.weldedor.neroarcade.client.screen.DuplicatorScreen;
import za.co.weldedor.neroarcade.client.screen.ExchangeScreen;
import za.co.weldedor.neroarcade.client.screen.GameBenchScreen;
import za.co.weldedor.neroarcade.network.ArcadeNetwork;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;
import za.co.weldedor.neroarcade.registry.ModMenus;

public final class NeroArcadeFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        NeroArcadeCommon.LOGGER.info("[NeroArcade] Fabric client bootstrap");
        FabricArcadeNetwork.registerClient();
        ArcadeClient.init();

        // Each menu type is paired with a screen factory, which MenuScreens calls with the menu,
        // the player inventory and the title when that menu type is opened. A menu type left out
        // here would get no screen on the client.
        MenuScreens.register(ModMenus.GAME_BENCH.get(),
                (menu, inventory, title) -> new GameBenchScreen(menu, inventory, title));
        MenuScreens.register(ModMenus.CARTRIDGE_DUPLICATOR.get(),
                (menu, inventory, title) -> new DuplicatorScreen(menu, inventory, title));
        MenuScreens.register(ModMenus.ARCADE_EXCHANGE.get(),
                (menu, inventory, title) -> new ExchangeScreen(menu, inventory, title));

        // The renderer context passed by Fabric is ignored, and each block entity type gets a new
        // renderer built with no arguments.
        BlockEntityRendererRegistry.register(ModBlockEntities.ARCADE_CABINET.get(),
                ctx -> new ArcadeCabinetRenderer());
        BlockEntityRendererRegistry.register(ModBlockEntities.MARQUEE_SCREEN.get(),
                ctx -> new MarqueeScreenRenderer());
        BlockEntityRendererRegistry.register(ModBlockEntities.GAME_BENCH.get(),
                ctx -> new GameBenchRenderer());
        BlockEntityRendererRegistry.register(ModBlockEntities.CARTRIDGE_DUPLICATOR.get(),
                ctx -> new DuplicatorRenderer());
        BlockEntityRendererRegistry.register(ModBlockEntities.ARCADE_EXCHANGE.get(),
                ctx -> new ExchangeRenderer());

        // These commands go on the client command dispatcher, so the client handles them locally
        // instead of sending them to the server.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                GalleryCapture.registerClientCommands(dispatcher));

        // The layer is added last under the id neroarcade:arcade_hud, so it draws after the other
        // HUD layers. The delta argument is not passed to ArcadeHud.render.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("neroarcade", "arcade_hud"),
                (graphics, delta) -> ArcadeHud.render(graphics));

        // Every mapping returned by ArcadeKeys.all is registered here, so a new key must be added
        // there to be registered.
        ArcadeKeys.all().forEach(KeyMappingHelper::registerKeyMapping);

        // ArcadeClient.tick runs once at the end of every client tick, and the client instance is
        // not passed to it.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ArcadeClient.tick());
        // ArcadeNetwork's client caches are cleared on each disconnect, so nothing cached during
        // one connection carries over into the next.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> ArcadeNetwork.clearClientCaches());
    }
}
