package za.co.weldedor.neroarcade.compat.economy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroarcade.compat.Seams;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.privacy.Tombstones;

/** Static entry points to the coin-op seam; reads whether it is on and the price from config. */
public final class CoinOp {

    public static final String REASON_SEAT = "arcade_coin_op";
    public static final String REASON_DOWNLOAD = "arcade_download";

    private CoinOp() {}

    /** {@code true} = seat allowed (free, or paid). */
    public static boolean chargeSeat(MinecraftServer server, UUID player, BlockPos cabinetPos) {
        return chargeSeat(
                NeroArcadeConfig.ECONOMY_COIN_OP.get(),
                NeroArcadeConfig.ECONOMY_COIN_OP_PRICE.get(),
                Seams.coinOp(),
                server,
                player,
                cabinetPos);
    }

    /** {@code true} = download allowed (free, or paid). */
    public static boolean onDownload(MinecraftServer server, UUID downloader, UUID author, int listingId) {
        return onDownload(
                NeroArcadeConfig.ECONOMY_COIN_OP.get(),
                NeroArcadeConfig.ECONOMY_DOWNLOAD_PRICE.get(),
                Seams.coinOp(),
                server,
                downloader,
                author,
                listingId);
    }

    public static boolean chargeSeat(
            boolean enabled, int price, CoinOpSeam seam, MinecraftServer server, UUID player, BlockPos cabinetPos) {
        if (!enabled || price <= 0 || seam == null) {
            return true;
        }
        try {
            return seam.chargeSeat(server, player, cabinetPos, null);
        } catch (RuntimeException | LinkageError e) {
            Seams.failed(CoinOpSeam.MOD_ID, e);
            return false;
        }
    }

    public static boolean onDownload(
            boolean enabled,
            int price,
            CoinOpSeam seam,
            MinecraftServer server,
            UUID downloader,
            UUID author,
            int listingId) {
        if (!enabled || price <= 0 || seam == null) {
            return true;
        }
        // An anonymised author is not an account: paying them is not possible.
        if (author == null || Tombstones.isTombstone(author)) {
            return true;
        }
        // You do not pay yourself for your own work.
        if (author.equals(downloader)) {
            return true;
        }
        try {
            return seam.onDownload(server, downloader, author, listingId, null);
        } catch (RuntimeException | LinkageError e) {
            Seams.failed(CoinOpSeam.MOD_ID, e);
            return false;
        }
    }
}
