// Stand-in for the three mod loaders' launchers: loads the mod the way Fabric, Forge or NeoForge does and fires their events for the host.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

/** One loader as the host drives it: start the mod (common and client), then its events. */
abstract class Loader {
    static final String MOD_ID = "neroarcade";

    /** Loads the mod, common side then client side, as the loader does on a client with an integrated server. */
    abstract void start(Path gameDir) throws Exception;

    abstract void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher);

    /** Registers the client commands; returns the source they run with. */
    abstract Object registerClientCommands(CommandDispatcher<Object> dispatcher);

    abstract void serverTick(MinecraftServer server);

    abstract void clientTick();

    abstract void playerLeft(ServerPlayer player);

    abstract void clientLeft();

    abstract void stopping(MinecraftServer server);

    static Loader named(String name) {
        return switch (name) {
            case "fabric" -> new Fabric();
            case "forge" -> new Forge();
            case "neoforge" -> new NeoForge();
            default -> throw new IllegalArgumentException("loader must be fabric, forge or neoforge, not " + name);
        };
    }

    /** The class carrying {@code @Mod("neroarcade")} in the classpath entry that holds {@code metadata}, found as the loaders scan for it. */
    static Class<?> modClass(String metadata, Class<? extends Annotation> mod, Function<Annotation, String> value) throws Exception {
        URI uri = Loader.class.getResource("/" + metadata).toURI();
        Path root = Path.of(uri).getParent().getParent();
        // Only classes under the za folder of a directory classpath entry are scanned here,
        // whereas Forge and NeoForge find @Mod classes in any package of the mod file, including
        // one packed in a jar.
        try (Stream<Path> files = Files.walk(root.resolve("za"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Loader.class.getClassLoader());
                Annotation a = type.getAnnotation(mod);
                if (a != null && MOD_ID.equals(value.apply(a))) return type;
            }
        }
        throw new IllegalStateException("no @Mod(\"" + MOD_ID + "\") class next to " + metadata);
    }

    static final class Fabric extends Loader {
        @Override
        void start(Path gameDir) throws Exception {
            FabricLoader.launch(EnvType.CLIENT, gameDir);
            JsonObject entrypoints;
            try (var in = new InputStreamReader(Loader.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
                entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
            }
            // Each entrypoint is read as a plain class-name string and built with its no-argument
            // constructor. Fabric also accepts object entries that name a language adapter, and
            // treats a missing main or client list as empty where this code throws.
            for (JsonElement main : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
            for (JsonElement client : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(client.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }

        @Override
        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            // The build context is an empty anonymous instance. Fabric hands registration
            // callbacks the server's real context, which is backed by its registries.
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new net.minecraft.commands.CommandBuildContext() {},
                    Commands.CommandSelection.INTEGRATED);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object registerClientCommands(CommandDispatcher<Object> dispatcher) {
            ClientCommandRegistrationCallback.EVENT.invoker().register((CommandDispatcher) dispatcher,
                    new net.minecraft.commands.CommandBuildContext() {});
            // The returned client source is an empty anonymous subclass. Fabric's source instead
            // answers with the client's player, world and position.
            return new FabricClientCommandSource() {};
        }

        @Override
        void serverTick(MinecraftServer server) {
            // Only the end-of-tick event is fired here. Fabric also fires START_SERVER_TICK, Forge
            // a ServerTickEvent.Pre and NeoForge a ServerTickEvent.Pre before each tick, so
            // handlers registered there never run.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        @Override
        void clientTick() {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
        }

        @Override
        void playerLeft(ServerPlayer player) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(player),
                    player.getServer());
        }

        @Override
        void clientLeft() {
            // The connection handler is passed as null. Fabric passes the client's live packet
            // listener, so a handler that reads it would fail here and not in the game.
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, Minecraft.getInstance());
        }

        @Override
        void stopping(MinecraftServer server) {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        }
    }

    static final class Forge extends Loader {
        @Override
        void start(Path gameDir) throws Exception {
            net.minecraftforge.fml.ModList.launch(net.minecraftforge.api.distmarker.Dist.CLIENT, gameDir);
            var modBus = new net.minecraftforge.eventbus.api.bus.BusGroup();
            modClass("META-INF/mods.toml", net.minecraftforge.fml.common.Mod.class,
                    a -> ((net.minecraftforge.fml.common.Mod) a).value())
                    .getConstructor(net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext.class)
                    .newInstance(new net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext(modBus));
            net.minecraftforge.client.event.RegisterKeyMappingsEvent.BUS.post(
                    new net.minecraftforge.client.event.RegisterKeyMappingsEvent());
            net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent.getBus(modBus).post(
                    new net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent());
            net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers.BUS.post(
                    new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers());
            var draw = new net.minecraftforge.client.gui.overlay.ForgeLayeredDraw();
            net.minecraftforge.client.event.AddGuiOverlayLayersEvent.BUS.post(
                    new net.minecraftforge.client.event.AddGuiOverlayLayersEvent(draw));
            Minecraft.getInstance().gui.addLayer(Identifier.fromNamespaceAndPath("forge", "layers"), draw::render);
        }

        @Override
        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            net.minecraftforge.event.RegisterCommandsEvent.BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object registerClientCommands(CommandDispatcher<Object> dispatcher) {
            net.minecraftforge.client.event.RegisterClientCommandsEvent.BUS.post(
                    new net.minecraftforge.client.event.RegisterClientCommandsEvent((CommandDispatcher) dispatcher));
            return clientSource();
        }

        @Override
        void serverTick(MinecraftServer server) {
            net.minecraftforge.event.TickEvent.ServerTickEvent.Post.BUS.post(
                    new net.minecraftforge.event.TickEvent.ServerTickEvent.Post(server));
        }

        @Override
        void clientTick() {
            net.minecraftforge.event.TickEvent.ClientTickEvent.Post.BUS.post(
                    new net.minecraftforge.event.TickEvent.ClientTickEvent.Post());
        }

        @Override
        void playerLeft(ServerPlayer player) {
            net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        }

        @Override
        void clientLeft() {
            net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut.BUS.post(
                    new net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        }

        @Override
        void stopping(MinecraftServer server) {
            net.minecraftforge.event.server.ServerStoppingEvent.BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
        }
    }

    static final class NeoForge extends Loader {
        private static final net.neoforged.bus.api.IEventBus GAME = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;

        @Override
        void start(Path gameDir) throws Exception {
            net.neoforged.fml.ModList.launch(net.neoforged.api.distmarker.Dist.CLIENT, gameDir);
            var modBus = new net.neoforged.bus.EventBus();
            var container = net.neoforged.fml.ModList.get().getModContainerById(MOD_ID).orElseThrow();
            modClass("META-INF/neoforge.mods.toml", net.neoforged.fml.common.Mod.class,
                    a -> ((net.neoforged.fml.common.Mod) a).value())
                    .getConstructor(net.neoforged.bus.api.IEventBus.class, net.neoforged.fml.ModContainer.class)
                    .newInstance(modBus, container);
            modBus.post(new net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent());
            modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent());
            modBus.post(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent());
            modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
            var layers = modBus.post(new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent());
            Minecraft.getInstance().gui.addLayer(Identifier.fromNamespaceAndPath("neoforge", "layers"), layers::render);
        }

        @Override
        void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
            GAME.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        Object registerClientCommands(CommandDispatcher<Object> dispatcher) {
            GAME.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent((CommandDispatcher) dispatcher));
            return clientSource();
        }

        @Override
        void serverTick(MinecraftServer server) {
            GAME.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(server));
        }

        @Override
        void clientTick() {
            GAME.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
        }

        @Override
        void playerLeft(ServerPlayer player) {
            GAME.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        }

        @Override
        void clientLeft() {
            GAME.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut());
        }

        @Override
        void stopping(MinecraftServer server) {
            GAME.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(server));
        }
    }

    /** Forge and NeoForge run client commands with a command source of the client's own. */
    static CommandSourceStack clientSource() {
        // This source has no level, entity or server, sits at the origin and has permission level
        // 0. The client source of Forge and NeoForge carries the local player's entity, position
        // and level.
        return new CommandSourceStack(null, null, null, new Vec3(0, 0, 0), 0);
    }
}
