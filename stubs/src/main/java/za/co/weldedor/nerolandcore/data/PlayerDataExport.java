// Stand-in for NeroLandCore's player data export and erase: mods register sections and erasers; /weldedor data runs them.
package za.co.weldedor.nerolandcore.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Collects per-player data from exporters kept in a sorted map keyed by section name, so build
 * emits sections in name order and registering a name again replaces its exporter. Erasers run in
 * the order added, and the static block adds the progression gates' pair before any other. A
 * section that throws a RuntimeException is logged and recorded as just its exception's simple
 * class name. The two commands call write and erase for the calling player.
 */
public final class PlayerDataExport {
    private static final Logger LOGGER = LoggerFactory.getLogger("NeroLandCore");
    private static final Map<String, BiFunction<MinecraftServer, UUID, JsonObject>> SECTIONS = new ConcurrentSkipListMap<>();
    private static final List<BiConsumer<MinecraftServer, UUID>> ERASERS = new CopyOnWriteArrayList<>();

    static {
        // Core's own per-player data: the progression gates.
        register("nerolandcore", ProgressionGates::export);
        onErase(ProgressionGates::erase);
    }

    private PlayerDataExport() {}

    public static void register(String section, BiFunction<MinecraftServer, UUID, JsonObject> exporter) {
        SECTIONS.put(section, exporter);
    }

    /** Stand-in side: an eraser run by {@code /weldedor data eraseme} (the mod's NeroArcadeData registers one). */
    public static void onErase(BiConsumer<MinecraftServer, UUID> eraser) {
        ERASERS.add(eraser);
    }

    /** One document with every registered section; a failing section is recorded as an error. */
    public static JsonObject build(MinecraftServer server, UUID player) {
        JsonObject root = new JsonObject();
        root.addProperty("player", player.toString());
        root.addProperty("exported_at", System.currentTimeMillis());
        JsonObject sections = new JsonObject();
        SECTIONS.forEach((name, exporter) -> {
            try {
                sections.add(name, exporter.apply(server, player));
            } catch (RuntimeException e) {
                LOGGER.warn("Export section {} failed", name, e);
                JsonObject error = new JsonObject();
                error.addProperty("error", e.getClass().getSimpleName());
                sections.add(name, error);
            }
        });
        root.add("sections", sections);
        return root;
    }

    /** Writes the document to {@code <world>/weldedor/exports/<uuid>.json}; returns that path relative to the world. */
    public static String write(MinecraftServer server, UUID player) throws IOException {
        String rel = "weldedor/exports/" + player + ".json";
        Path file = server.getWorldPath(LevelResource.ROOT).resolve(rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(build(server, player)), StandardCharsets.UTF_8);
        return rel;
    }

    /** Runs every registered eraser for the player. */
    public static void erase(MinecraftServer server, UUID player) {
        for (BiConsumer<MinecraftServer, UUID> eraser : ERASERS) eraser.accept(server, player);
    }

    /** Stand-in side: the host adds {@code /weldedor data export} and {@code /weldedor data eraseme}. */
    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("weldedor").then(Commands.literal("data")
                .then(Commands.literal("export").executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = source.getPlayerOrException();
                    try {
                        String rel = write(source.getServer(), player.getUUID());
                        source.sendSuccess(() -> Component.literal("Your data was exported to " + rel), false);
                        return 1;
                    } catch (IOException e) {
                        LOGGER.warn("Export failed", e);
                        source.sendFailure(Component.literal("The export could not be written."));
                        return 0;
                    }
                }))
                .then(Commands.literal("eraseme").executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    erase(source.getServer(), source.getPlayerOrException().getUUID());
                    source.sendSuccess(() -> Component.literal("Your data was erased."), false);
                    return 1;
                }))));
    }
}
