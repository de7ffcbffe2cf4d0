/*
 * Charges players through the economy ledger for cabinet seats and Arcade Exchange downloads. Each
 * method reads its price from config and lets the action through when that price is zero or less.
 * Otherwise it charges the player, or moves money from the downloader to the author, under a fixed
 * reason and with the request key. told then turns the ledger result into a yes or no.
 */
package za.co.weldedor.neroarcade.compat.economy.bridge;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.compat.economy.CoinOpSeam;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroeconomy.api.EconomyCaller;
import za.co.weldedor.neroeconomy.api.EconomyResult;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/**
 * The NeroEconomy implementation of {@link CoinOpSeam}.
 */
public final class NeroEconomyCoinOp implements CoinOpSeam {

    /** The economy reasons NeroArcade claims from the ledger. */
    private static final Set<String> REASONS = Set.of("arcade_coin_op", "arcade_download");

    /**
     * Claimed once per instance under the mod id, with the reason set that both calls below pass.
     */
    private final EconomyCaller caller = SiblingEconomy.claim("neroarcade", REASONS);

    @Override
    public boolean chargeSeat(
            MinecraftServer server, UUID player, BlockPos cabinetPos, @Nullable String requestKey) {
        long price = NeroArcadeConfig.ECONOMY_COIN_OP_PRICE.get();
        // The config floor is 0, so a zero price skips the ledger entirely and the seat is free.
        if (price <= 0) {
            return true;
        }
        EconomyResult result = caller.charge(server, player, price, "arcade_coin_op", requestKey);
        return told(server, player, result);
    }

    @Override
    public boolean onDownload(
            MinecraftServer server,
            UUID downloader,
            UUID author,
            int listingId,
            @Nullable String requestKey) {
        long price = NeroArcadeConfig.ECONOMY_DOWNLOAD_PRICE.get();
        if (price <= 0) {
            return true;
        }
        EconomyResult result = caller.transfer(server, downloader, author, price, "arcade_download", requestKey);
        return told(server, downloader, result);
    }

    /**
     * Returns whether the payment went through; on failure the payer, if online,
     * is sent the result's translation key.
     */
    private static boolean told(MinecraftServer server, UUID payer, EconomyResult result) {
        // A null result counts as a failed payment, not a free one.
        if (result != null && result.ok()) {
            return true;
        }
        // No message goes out if the server is null or the payer is offline, but the call still
        // reports failure.
        ServerPlayer sp = server == null ? null : server.getPlayerList().getPlayer(payer);
        if (sp != null && result != null) {
            sp.sendSystemMessage(Component.translatable(result.translationKey()));
        }
        return false;
    }
}
