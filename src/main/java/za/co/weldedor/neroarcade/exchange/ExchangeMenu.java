package za.co.weldedor.neroarcade.exchange;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.network.ExchangePagePayload;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModMenus;

/**
 * The kiosk's menu: a one-cartridge tray slot and the player's inventory, plus the
 * tab/page/status bookkeeping for the page shown on screen.
 */
public class ExchangeMenu extends AbstractContainerMenu {

    public static final int WIDTH = 320;
    public static final int HEIGHT = 262;
    /** Position of the tray slot. */
    public static final int TRAY_X = 14;
    public static final int TRAY_Y = 196;
    /** Player inventory + hotbar on the standard 18-px grid. */
    public static final int INVENTORY_X = 152;
    public static final int INVENTORY_Y = 178;

    private final Container tray;
    @Nullable
    private final ArcadeExchangeBlockEntity kiosk;

    /** The tab on screen: 0 browse, 1 drafts. */
    private int tab = ExchangePagePayload.TAB_LISTINGS;
    /** The page index being displayed next to {@link #tab}. */
    private int page;
    /** The last status banner. */
    private ExchangePages.Status status = ExchangePages.Status.NONE;

    /** Client side: a blank single-slot tray, no kiosk. */
    public ExchangeMenu(final int containerId, final Inventory playerInventory) {
        this(containerId, playerInventory, newTray(), null);
    }

    /** Server side: a fresh tray bound to the kiosk. */
    public ExchangeMenu(final int containerId, final Inventory playerInventory,
            final ArcadeExchangeBlockEntity kiosk) {
        this(containerId, playerInventory, newTray(), kiosk);
    }

    /** A fresh single-slot tray. */
    static SimpleContainer newTray() {
        return new SimpleContainer(1);
    }

    private ExchangeMenu(final int containerId, final Inventory playerInventory,
            final Container tray, @Nullable final ArcadeExchangeBlockEntity kiosk) {
        super(ModMenus.ARCADE_EXCHANGE.get(), containerId);
        checkContainerSize(tray, 1);
        this.tray = tray;
        this.kiosk = kiosk;
        // Slot order is fixed. Index 0 is the tray, 1–27 are the main inventory and 28–36 the
        // hotbar. quickMoveStack relies on the tray being index 0.
        addSlot(new TraySlot(tray));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory sits at player inventory indices 9–35. For example, row 1, col 2
                // maps to 2 + 9 + 9 = 20.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, INVENTORY_X + col * 18,
                        INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices are 0–8. The offset of 58 is three 18-px rows (54) plus a 4-px gap.
            addSlot(new Slot(playerInventory, col, INVENTORY_X + col * 18, INVENTORY_Y + 58));
        }
    }

    public Container tray() {
        return tray;
    }

    @Nullable
    public ArcadeExchangeBlockEntity kiosk() {
        return kiosk;
    }

    public int tab() {
        return tab;
    }

    public int page() {
        return page;
    }

    public ExchangePages.Status status() {
        return status;
    }

    /** Server-side bookkeeping as a page request is dispatched. */
    void view(final int newTab, final int newPage) {
        this.tab = newTab;
        // A negative page becomes 0. The upper bound is only applied when a page is built.
        this.page = Math.max(0, newPage);
    }

    void status(final ExchangePages.Status value) {
        // A null status is stored as NONE, so status() never returns null.
        this.status = value == null ? ExchangePages.Status.NONE : value;
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        // Only the server menu owns a real tray. The client menu has no kiosk and skips this.
        if (kiosk != null) {
            // hand the tray's contents back to the player
            clearContainer(player, tray);
        }
    }

    @Override
    public boolean stillValid(final Player player) {
        // A client menu has no kiosk and is always valid. The server menu ends once the kiosk is
        // no longer valid for the player.
        return kiosk == null || Container.stillValidBlockEntity(kiosk, player);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // Tray to inventory, filled from the last slot backwards, so the hotbar is tried first.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!slots.get(0).mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            // An emptied source slot is cleared through setByPlayer. A partly moved stack is only
            // marked changed.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }

    /** Cartridges and blanks only, one at a time. */
    private static final class TraySlot extends Slot {

        TraySlot(final Container container) {
            super(container, 0, TRAY_X, TRAY_Y);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return stack.is(ModItems.CARTRIDGE.get()) || stack.is(ModItems.BLANK_CARTRIDGE.get());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
