// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu's slots; slot clicks and the close go to the host's ServerMenu hook.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** Host hook: hands slot clicks and the close to the server's copy of the menu. */
    public interface ServerMenu {
        default void clicked(int containerId, int slot, int button, ClickType type) {
        }

        default void closed(int containerId) {
        }
    }

    public static ServerMenu serverMenu = new ServerMenu() { };

    protected final T menu;
    protected final Component playerInventoryTitle = Component.translatable("container.inventory");
    protected final int imageWidth, imageHeight;
    protected int leftPos, topPos, inventoryLabelX = 8, inventoryLabelY;
    protected @Nullable Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    public T getMenu() { return menu; }

    /** Host-facing: where a slot of the menu is drawn, in GUI pixels. */
    public int[] slotPosition(Slot slot) { return new int[] {leftPos + slot.x, topPos + slot.y}; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void tick() { containerTick(); }

    protected void containerTick() {
    }

    @Override
    public void onClose() {
        serverMenu.closed(menu.containerId);
        minecraft.player.closeContainer();
        super.onClose();
    }

    private @Nullable Slot slotAt(double x, double y) {
        for (Slot slot : menu.slots) {
            double sx = x - leftPos - slot.x, sy = y - topPos - slot.y;
            if (slot.isActive() && sx >= -1 && sx < 17 && sy >= -1 && sy < 17) return slot;
        }
        return null;
    }

    /** A click no widget takes goes to the slot under it (shift-click moves the stack). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        // A click on no slot is ignored; Minecraft's screen treats a click outside the panel as
        // dropping the carried stack.
        if (slot == null) return false;
        // Only pickup and shift quick-move are produced, never the drag, swap, throw, clone or
        // double-click collect that Minecraft's screen also sends.
        serverMenu.clicked(menu.containerId, slot.index, event.button(),
                (event.buttonInfo().modifiers() & 1) != 0 ? ClickType.QUICK_MOVE : ClickType.PICKUP);
        return true;
    }

    /** Widgets, then the slots' items, the labels (relative to the panel), the carried stack and the hovered item's tooltip (its name, then its hover text). */
    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = slotAt(mouseX, mouseY);
        super.extractContents(g, mouseX, mouseY, partialTick);
        for (Slot slot : menu.slots) {
            if (slot.isActive()) g.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        extractLabels(g, mouseX, mouseY);
        g.pose().popMatrix();
        ItemStack carried = menu.getCarried();
        g.item(carried, mouseX - 8, mouseY - 8);
        if (hoveredSlot != null && hoveredSlot.hasItem() && carried.isEmpty()) {
            ItemStack stack = hoveredSlot.getItem();
            List<FormattedCharSequence> lines = new ArrayList<>(List.of(stack.getHoverName()::getString));
            stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                    line -> lines.add(line::getString), TooltipFlag.NORMAL);
            g.setTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }
}
