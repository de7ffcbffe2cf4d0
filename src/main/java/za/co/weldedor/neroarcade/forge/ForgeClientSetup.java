/*
 * Registers client-only presentation for the mod: screens for three menu types, renderers for five
 * block entity types, a HUD overlay layer, key mappings, a client tick, client commands and a
 * cache reset on logout. init first calls ArcadeClient.init directly, then attaches listeners.
 * Client setup is bound through the mod bus group from the loading context, and the rest through
 * each event's own BUS. init therefore has to run on the client before those events are posted.
 */
package za.co.weldedor.neroarcade.forge;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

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

public final class ForgeClientSetup {

    private ForgeClientSetup() {
    }

    public static void init(FMLJavaModLoadingContext ctx) {
        // Runs synchronously when init is called, ahead of every listener registered below.
        ArcadeClient.init();

        FMLClientSetupEvent.getBus(ctx.getModBusGroup()).addListener((FMLClientSetupEvent event) ->
                event.enqueueWork(() -> {
                    MenuScreens.register(ModMenus.GAME_BENCH.get(),
                            (menu, inv, title) -> new GameBenchScreen(menu, inv, title));
                    MenuScreens.register(ModMenus.CARTRIDGE_DUPLICATOR.get(),
                            (menu, inv, title) -> new DuplicatorScreen(menu, inv, title));
                    MenuScreens.register(ModMenus.ARCADE_EXCHANGE.get(),
                            (menu, inv, title) -> new ExchangeScreen(menu, inv, title));
                }));

        EntityRenderersEvent.RegisterRenderers.BUS.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            // Each factory ignores the renderer context it receives and builds a fresh renderer
            // with no arguments.
            event.registerBlockEntityRenderer(ModBlockEntities.ARCADE_CABINET.get(),
                    context -> new ArcadeCabinetRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.MARQUEE_SCREEN.get(),
                    context -> new MarqueeScreenRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.GAME_BENCH.get(),
                    context -> new GameBenchRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.CARTRIDGE_DUPLICATOR.get(),
                    context -> new DuplicatorRenderer());
            event.registerBlockEntityRenderer(ModBlockEntities.ARCADE_EXCHANGE.get(),
                    context -> new ExchangeRenderer());
        });

        AddGuiOverlayLayersEvent.BUS.addListener((AddGuiOverlayLayersEvent event) ->
                event.getLayeredDraw().add(
                        Identifier.fromNamespaceAndPath("neroarcade", "arcade_hud"),
                        (graphics, delta) -> ArcadeHud.render(graphics)));

        RegisterKeyMappingsEvent.BUS.addListener((RegisterKeyMappingsEvent event) ->
                ArcadeKeys.all().forEach(event::register));

        TickEvent.ClientTickEvent.Post.BUS.addListener((
                TickEvent.ClientTickEvent.Post event) ->
                ArcadeClient.tick());

        RegisterClientCommandsEvent.BUS.addListener((RegisterClientCommandsEvent event) ->
                GalleryCapture.registerClientCommands(event.getDispatcher()));

        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                ArcadeNetwork.clearClientCaches());
    }
}
