package za.co.weldedor.neroarcade;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import za.co.weldedor.neroarcade.fabric.NeroArcadeFabric;
import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;

/**
 * Test fixture: the mod started once per test JVM the way Fabric starts it ({@code main} entrypoint,
 * then the command event), with {@code telemetryEnabled = false} in its config. A Sentry DSN is set,
 * so only that switch keeps telemetry off.
 */
public final class FabricStart {
    /** The server commands: the mod's, and the core library's {@code /weldedor data}. */
    public static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    static {
        try {
            // The config is written before launch so telemetryEnabled = false is read at init.
            Path game = Files.createTempDirectory("neroarcade-fabric");
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("config/neroarcade.toml"), "telemetryEnabled = false\n");
            // Points config reads at the temp folder rather than any real config directory.
            ConfigManager.setConfigDir(game.resolve("config"));
            // With a DSN present, only the config switch keeps Sentry disabled, which the fault
            // test relies on.
            System.setProperty("sentry.dsn", "http://key@localhost:1/1");
            FabricLoader.launch(EnvType.SERVER, game);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // onInitialize runs before the command event, in Fabric's order, so the mod's command
        // listener is registered before it is invoked.
        new NeroArcadeFabric().onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(COMMANDS, new CommandBuildContext() {},
                Commands.CommandSelection.ALL);
        // Adds the core library's commands to the same dispatcher, which the erase test needs for
        // /weldedor data eraseme.
        PlayerDataExport.registerCommands(COMMANDS);
    }

    /**
     * Never instantiated. start() has an empty body; calling it only loads the class.
     */
    private FabricStart() {
    }

    /** Starts the mod, once. */
    public static void start() {
    }
}
