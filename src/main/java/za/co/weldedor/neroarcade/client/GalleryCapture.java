package za.co.weldedor.neroarcade.client;

import com.mojang.brigadier.CommandDispatcher;

/**
 * The mod's client-side commands and its per-client-tick capture hook. The only client
 * command is {@code /nsarcdebug} ({@link DebugDumpCommand}); the source has no gallery
 * capture routine (nothing moves the camera through
 * {@link za.co.weldedor.neroarcade.command.GalleryLayout#SHOTS}), so the tick does nothing.
 */
public final class GalleryCapture {

    private GalleryCapture() {
    }

    /** Called by each loader's client-command registration, whatever its source type. */
    public static <S> void registerClientCommands(CommandDispatcher<S> dispatcher) {
        DebugDumpCommand.register(dispatcher);
    }

    /** Called from {@link ArcadeClient#tick()}; no capture is running, so there is nothing to do. */
    public static void tick() {
    }
}
