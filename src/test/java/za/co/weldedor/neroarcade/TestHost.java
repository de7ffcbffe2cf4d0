package za.co.weldedor.neroarcade;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import standin.Host;

/**
 * Test fixture: the stand-in host started under one loader, as the README's start command starts it, in a temp folder
 * whose config has {@code telemetryEnabled = false} and the given lines; what it prints is kept until {@link #said}.
 */
public final class TestHost {
    public final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Host host;

    public TestHost(String loader, String config) {
        try {
            // Each host has its own temp folder, so hosts never share a world or config.
            dir = Files.createTempDirectory("neroarcade-" + loader);
            Files.createDirectories(dir.resolve("config"));
            // The caller's lines follow the telemetry line on a new line. Each caller line should
            // end with a newline.
            Files.writeString(dir.resolve("config/neroarcade.toml"), "telemetryEnabled = false\n" + config);
            // An autoflushing UTF-8 stream fills the buffer that said() reads.
            host = new Host(loader, dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked failures are rethrown unchecked, so a failed setup stops the test.
            throw new IllegalStateException(e);
        }
    }

    /** One action, as a line typed into the host. */
    public void run(String action) {
        host.run(action);
    }

    /** The current player uses the block at {@code xyz} ("x y z") holding {@code cartridge}, then empties their hand. */
    public void insert(String xyz, ItemStack cartridge) {
        // The hand is cleared after the use whether or not the block took the item.
        host.player().setItemInHand(InteractionHand.MAIN_HAND, cartridge);
        host.run("use " + xyz);
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    public MinecraftServer server() {
        return host.server();
    }

    public ServerPlayer player() {
        return host.player();
    }

    /** What the host printed since the last call. */
    public String said() {
        String text = out.toString(StandardCharsets.UTF_8);
        // Reset after reading, so the next call returns only newer output.
        out.reset();
        return text;
    }
}
