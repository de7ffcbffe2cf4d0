package za.co.weldedor.neroarcade.compat.economy;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Coin-op payments through an optional sibling economy.
 */
public interface CoinOpSeam {

    /** The sibling economy mod. */
    String MOD_ID = "neroeconomy";

    /**
     * Charges the seat price.
     *
     * @return {@code false} stops the seat.
     */
    boolean chargeSeat(MinecraftServer server, UUID player, BlockPos cabinetPos, @Nullable String requestKey);

    /**
     * Charges the downloader and pays the author.
     *
     * @return {@code false} stops the download.
     */
    boolean onDownload(
            MinecraftServer server, UUID downloader, UUID author, int listingId, @Nullable String requestKey);

    CoinOpSeam NO_OP = new CoinOpSeam() {
        @Override
        public boolean chargeSeat(MinecraftServer server, UUID player, BlockPos cabinetPos, @Nullable String requestKey) {
            return true;
        }

        @Override
        public boolean onDownload(
                MinecraftServer server, UUID downloader, UUID author, int listingId, @Nullable String requestKey) {
            return true;
        }
    };
}
