/*
 * Registers a client command. Its bare form prints an explanation, and its `dump` subcommand
 * builds a plain-text report of runtime facts. The report is encrypted with an RSA public key read
 * from a bundled resource and written under the game directory by a background task. `BUSY` and
 * `lastSuccess` together gate `dump`. Each exit of the async task clears `BUSY` back on the client
 * thread through `mc.execute`, and only a successful write sets `lastSuccess`.
 */
package za.co.weldedor.neroarcade.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.client.render.ArcadeBerStats;
import za.co.weldedor.neroarcade.client.render.AttractReplays;
import za.co.weldedor.neroarcade.client.render.CabinetScreens;
import za.co.weldedor.neroarcade.client.render.TextureLru;
import za.co.weldedor.neroarcade.compat.PlayerMessages;
import za.co.weldedor.neroarcade.diagnostics.DebugEncryption;
import za.co.weldedor.neroarcade.diagnostics.DebugFaults;
import za.co.weldedor.neroarcade.platform.Services;

/**
 * Client-only support capture: an encrypted report saved locally.
 */
public final class DebugDumpCommand {
    /**
     * Set true just before the async task starts and cleared by each of its exits, so a second
     * dump is refused while one is in flight.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * `System.nanoTime` of the last successful save; zero means none yet, which skips the
     * one-minute check.
     */
    private static long lastSuccess;

    private DebugDumpCommand() {
    }

    public static <S> void register(CommandDispatcher<S> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("nsarcdebug")
                .executes(ctx -> say("Creates an encrypted technical report for Quillbeam. No chat, identities, coordinates or logs. Nothing is uploaded. Run /nsarcdebug dump to save it."))
                .then(LiteralArgumentBuilder.<S>literal("dump").executes(ctx -> dump())));
    }

    private static int dump() {
        // 60_000_000_000 ns is 60 seconds; comparing `nanoTime` differences keeps the limit
        // independent of wall-clock changes.
        if (BUSY.get() || (lastSuccess != 0 && System.nanoTime() - lastSuccess < 60_000_000_000L)) {
            say("Please wait: support dumps are limited to one per minute.");
            return 0;
        }
        Minecraft mc = Minecraft.getInstance();
        byte[] report;
        try {
            // The report is assembled here, before the task, so client state is read on the
            // calling thread. Of the mod ids, the first 300 are taken, then any longer than 160
            // characters or using characters outside the pattern are dropped, so fewer than 300
            // may appear.
            var match = ClientMatches.seated();
            // Bounded support facts only; mod ids are capped and filtered.
            String body = "NeroArcade support report v1\nversion=" + Services.PLATFORM.getModVersion()
                    + "\nloader=" + Services.PLATFORM.getPlatformName() + "\njava=" + Runtime.version()
                    + "\nmaxMemory=" + Runtime.getRuntime().maxMemory() + "\nscreenRange="
                    + ArcadeClientConfig.screenRenderRange() + "\nseatedPhase=" + (match == null ? "none" : match.busPhase().name())
                    + "\nmods=" + Services.PLATFORM.getLoadedModIds().stream().limit(300)
                    .filter(value -> value.length() <= 160 && value.matches("[a-zA-Z0-9_. +:/()\\-]+")).toList()
                    + "\n" + ArcadeBerStats.report(CabinetScreens.live(), TextureLru.DEFAULT_CAP, AttractReplays.live())
                    + "\nrecentHandledFaults=\n" + DebugFaults.snapshot() + "\n";
            report = body.getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException failure) {
            // Only the exception's simple class name is logged, not its message. `BUSY` was never
            // set, so nothing needs undoing.
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] support snapshot failed ({})", failure.getClass().getSimpleName());
            say("Could not collect support diagnostics. No report was saved.");
            return 0;
        }
        Path directory = mc.gameDirectory.toPath().resolve("neroarcade-debug");
        // Set only after collection succeeds, so a failed snapshot never leaves the command
        // locked.
        BUSY.set(true);
        say("Creating an encrypted support report; nothing will be uploaded...");
        CompletableFuture.runAsync(() -> {
            try (InputStream input = DebugDumpCommand.class.getResourceAsStream("/neroarcade-support-public.der")) {
                // `getResourceAsStream` returns null for an absent resource; throwing sends that
                // case down the shared failure path.
                if (input == null) {
                    throw new IOException("Missing support public key");
                }
                // The resource bytes are read as an X.509-encoded RSA public key.
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(input.readAllBytes()));
                byte[] encrypted = DebugEncryption.encrypt(report, key);
                Files.createDirectories(directory);
                try (var files = Files.list(directory)) {
                    // Only files matching the support naming pattern count. At ten or more,
                    // nothing is written and `BUSY` is cleared without setting `lastSuccess`.
                    if (files.filter(file -> file.getFileName().toString().matches("support-[0-9a-f\\-]+\\.nad")).count() >= 10) {
                        mc.execute(() -> { BUSY.set(false); say("Ten support dumps already exist. Delete old files from neroarcade-debug before creating another."); });
                        return;
                    }
                }
                Path output = directory.resolve("support-" + UUID.randomUUID() + ".nad");
                // The random UUID name matches the counting pattern above; `CREATE_NEW` fails
                // instead of overwriting if the name already exists.
                Files.write(output, encrypted, StandardOpenOption.CREATE_NEW);
                mc.execute(() -> { lastSuccess = System.nanoTime(); BUSY.set(false); say("Saved neroarcade-debug/" + output.getFileName() + ". Send this encrypted file to Quillbeam support. Delete it when no longer needed."); });
            } catch (Exception failure) {
                NeroArcadeCommon.LOGGER.warn("[NeroArcade] support dump failed ({})", failure.getClass().getSimpleName());
                mc.execute(() -> { BUSY.set(false); say("Could not save the encrypted report. Check disk space and folder permissions."); });
            }
        });
        // Returns 1 once the task is scheduled; its outcome reaches chat later.
        return 1;
    }

    /**
     * Always returns 1 so it can serve directly as a command result; the message is dropped when
     * there is no local player.
     */
    private static int say(String text) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            PlayerMessages.chat(player, Component.literal(text));
        }
        return 1;
    }
}
