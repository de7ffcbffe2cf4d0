/*
 * Registers /neroarcade. The gallery build and clear branches pass the source to GalleryCommands,
 * and privacy export writes the caller's own data through ArcadePrivacy. The privacy branch
 * requires a player source, which lets export read getPlayer without a null check. It returns 1
 * when a file is written and 0 on cooldown or any other result.
 */
package za.co.weldedor.neroarcade.command;

import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroarcade.privacy.ArcadePrivacy;
import za.co.weldedor.neroarcade.privacy.ArcadePrivacy.ExportResult;

/**
 * {@code /neroarcade}: {@code gallery build|clear} ({@link GalleryCommands}) and
 * {@code privacy export}, the calling player's own data export.
 */
public final class ArcadeCommands {

    private ArcadeCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check hides privacy from sources without a player, such as the console.
        dispatcher.register(literal("neroarcade")
                .then(literal("gallery")
                        .then(literal("build").executes(ctx -> GalleryCommands.build(ctx.getSource())))
                        .then(literal("clear").executes(ctx -> GalleryCommands.clear(ctx.getSource()))))
                .then(literal("privacy")
                        .requires(source -> source.getPlayer() != null)
                        .then(literal("export").executes(ctx -> export(ctx.getSource())))));
    }

    private static int export(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // The export is keyed by the caller's UUID, so a player can only export their own data.
        ExportResult result = ArcadePrivacy.export(source.getServer(), player.getUUID());
        if (result instanceof ExportResult.Written written) {
            source.sendSuccess(() -> Component.translatable("neroarcade.command.privacy.export.written",
                    written.relativePath()), false);
            // 1 marks the command as succeeded; both failure paths below return 0.
            return 1;
        }
        // A cooldown reports the seconds left; any other result gets the generic failure message.
        if (result instanceof ExportResult.Cooldown cooldown) {
            source.sendFailure(Component.translatable("neroarcade.command.privacy.export.cooldown",
                    cooldown.secondsLeft()));
        } else {
            source.sendFailure(Component.translatable("neroarcade.command.privacy.export.failed"));
        }
        return 0;
    }
}
