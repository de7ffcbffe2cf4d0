/*
 * Registers client-only features: screens for three menu types, renderers for five block entities,
 * a HUD layer and key mappings go on the mod bus, while tick, client-command and logout handling
 * go on the game bus. ArcadeClient.init runs before any listener is added. Each lambda runs later,
 * when NeoForge posts its event.
 */
package za.co.weldedor.neroarcade.neoforge;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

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

/**
 * Client-side MOD-bus listeners (client-only). Referenced only when on the
 * client dist, so no client class leaks onto the server.
 */
public final class NeoForgeClientSetup {

    private NeoForgeClientSetup() {
    }

    /**
     * Must run during mod construction, because the loading events below fire only once and a
     * listener added after they fire never runs.
     */
    public static void init(IEventBus modEventBus, ModContainer modContainer) {
        ArcadeClient.init();

        // NeoForge calls each factory when a menu of that type opens on this client, so the screen
        // must accept the menu class that the type creates.
        modEventBus.addListener((RegisterMenuScreensEvent event) -> {
            event.register(ModMenus.GAME_BENCH.get(),
                    (menu, inventory, title) -> new GameBenchScreen(menu, inventory, title));
            event.register(ModMenus.CARTRIDGE_DUPLICATOR.get(),
                    (menu, inventory, title) -> new DuplicatorScreen(menu, inventory, title));
            event.register(ModMenus.ARCADE_EXCHANGE.get(),
                    (menu, inventory, title) -> new ExchangeScreen(menu, inventory, title));
        });

        // The factories ignore the supplied context, so no renderer gets model layers or other
        // resources from it.
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(ModBlockEntities.ARCADE_CABINET.get(),
                    ctx -> new ArcadeCabinetRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.MARQUEE_SCREEN.get(),
                    ctx -> new MarqueeScreenRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.GAME_BENCH.get(),
                    ctx -> new GameBenchRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.CARTRIDGE_DUPLICATOR.get(),
                    ctx -> new DuplicatorRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.ARCADE_EXCHANGE.get(),
                    ctx -> new ExchangeRenderer());
        });

        // registerAboveAll draws this layer after all other GUI layers. The frame delta is
        // dropped, and only the graphics object reaches ArcadeHud.
        modEventBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAboveAll(
                        Identifier.fromNamespaceAndPath("neroarcade", "arcade_hud"),
                        (g, delta) -> ArcadeHud.render(g)));

        // Only mappings returned by ArcadeKeys.all are registered with the game.
        modEventBus.addListener((RegisterKeyMappingsEvent event) ->
                ArcadeKeys.all().forEach(event::register));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> ArcadeClient.tick());
        // Commands go on the client-side dispatcher, so they are handled locally.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                GalleryCapture.registerClientCommands(event.getDispatcher()));
        // Clears the network caches on each disconnect, before any later connection.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                ArcadeNetwork.clearClientCaches());
    }
}
