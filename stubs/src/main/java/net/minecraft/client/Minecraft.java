// Stand-in for Minecraft's client (Minecraft): the one client with its level, player, GUI, sounds, resources and textures; execute() queues work for tick().
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final File gameDirectory;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    /** Reads {@code assets/<namespace>/<path>} from the classpath. */
    private final ResourceManager resourceManager = id -> Optional.ofNullable(
            Minecraft.class.getResource("/assets/" + id.getNamespace() + "/" + id.getPath())).map(Resource::new);

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory.toFile();
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Queues a task for the next {@link #tick()}; safe from any thread. */
    public void execute(Runnable task) { tasks.add(task); }

    public boolean isWindowActive() { return true; }

    public SoundManager getSoundManager() { return soundManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public TextureManager getTextureManager() { return textureManager; }

    /** One client tick: the queued tasks, then the player's input, then the open screen. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (player != null) player.input.tick();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
    }
}
