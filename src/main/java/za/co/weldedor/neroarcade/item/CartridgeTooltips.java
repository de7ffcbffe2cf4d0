package za.co.weldedor.neroarcade.item;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroarcade.game.GameDef;

/**
 * Tooltip line decisions that need nothing but the {@link GameDef} record.
 */
public final class CartridgeTooltips {
    private CartridgeTooltips() {}

    /**
     * The lineage line: a disc with a lineage shows the fixed {@code remix}
     * marker; nothing from the lineage itself is echoed.
     *
     * @return {@link Optional#empty()} when there is no lineage, else the
     *         {@code remix} line
     */
    public static Optional<Component> remixLine(GameDef def) {
        if (def.lineage().isEmpty()) return Optional.empty();
        return Optional.of(Component.translatable("item.neroarcade.cartridge.remix")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
