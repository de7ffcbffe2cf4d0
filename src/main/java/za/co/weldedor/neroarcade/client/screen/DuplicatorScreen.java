package za.co.weldedor.neroarcade.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.duplicator.CartridgeDuplicatorBlockEntity;
import za.co.weldedor.neroarcade.duplicator.DuplicatorMenu;

/**
 * The Cartridge Duplicator: the original, the blanks and the copy in a row, the copy's
 * progress between the blanks and the copy, and the player inventory below.
 */
public class DuplicatorScreen extends AbstractContainerScreen<DuplicatorMenu> {

    private static final int W = 176;
    private static final int H = 166;

    /** The progress bar, between the blank slot and the copy slot. */
    private static final int BAR_L = 100, BAR_R = 130, BAR_Y = 41;

    public DuplicatorScreen(DuplicatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H);
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;

        // Window chrome and the console title-bar, as the other arcade screens draw them.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, ArcadeColours.EDGE);
        g.fill(x, y, x + W, y + H, ArcadeColours.INNER);
        g.fill(x + 1, y + 1, x + W - 1, y + H - 1, ArcadeColours.PANEL);
        g.fill(x + 1, y + 1, x + W - 1, y + 3, ArcadeColours.opaque(ArcadeColours.NEON));

        // Slot plates: dark inset on a hard frame.
        for (Slot slot : menu.slots) {
            int sx = x + slot.x - 1, sy = y + slot.y - 1;
            g.fill(sx, sy, sx + 18, sy + 18, ArcadeColours.BUTTON_EDGE);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, ArcadeColours.SLOT_FRAME);
        }

        // The copy's progress fills left to right, toward the copy slot.
        int filled = (BAR_R - BAR_L) * Math.max(0, Math.min(CartridgeDuplicatorBlockEntity.COPY_TICKS,
                menu.progress())) / CartridgeDuplicatorBlockEntity.COPY_TICKS;
        g.fill(x + BAR_L, y + BAR_Y, x + BAR_R, y + BAR_Y + 4, ArcadeColours.TROUGH);
        g.fill(x + BAR_L, y + BAR_Y, x + BAR_L + filled, y + BAR_Y + 4, ArcadeColours.CYAN_TEXT);

        super.extractContents(g, mouseX, mouseY, partialTick);
    }

    /** The default labels, in the arcade screens' inks. */
    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, ArcadeColours.TITLE, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, ArcadeColours.SUBTLE, false);
    }
}
