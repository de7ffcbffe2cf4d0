package za.co.weldedor.neroarcade.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.exchange.ClientExchange;
import za.co.weldedor.neroarcade.client.exchange.ExchangeSlotTips;
import za.co.weldedor.neroarcade.client.widget.ArcadeButton;
import za.co.weldedor.neroarcade.client.widget.SlotGlyph;
import za.co.weldedor.neroarcade.exchange.ExchangeMenu;
import za.co.weldedor.neroarcade.exchange.ExchangePages;
import za.co.weldedor.neroarcade.exchange.GenreTags;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.network.ExchangeActionPayload;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.registry.ModItems;

/**
 * The Cart Exchange: browse the shared games and your drafts, download onto a blank
 * cartridge, and publish a cartridge.
 *
 * <p>Every button works out its own state from the page last received through
 * {@link ClientExchange}, and a greyed-out button says <i>why</i> it is off. Actions are
 * sent to the server; the list only changes when the server answers.
 *
 * <p>The player inventory sits below the panes, next to the download tray slot.
 */
public class ExchangeScreen extends AbstractContainerScreen<ExchangeMenu> {

    /**
     * Window size in GUI pixels, passed to the superclass as the image size; every other
     * coordinate here is relative to leftPos/topPos.
     */
    private static final int W = 320;
    private static final int H = 262;
    private static final int PAD = 8;

    /** The two panes, left and right of a hard divider. */
    private static final int LIST_L = 4;
    private static final int LIST_R = 208;
    private static final int LIST_T = 46;
    private static final int LIST_B = 164;

    private static final int PANE_L = 212;
    private static final int PANE_R = 316;

    /** Top of the status trough at the foot of the window. */
    private static final int TROUGH_T = 222;

    private final List<ArcadeButton> buttons = new ArrayList<>();

    @Nullable private ArcadeButton gamesTab, draftsTab;
    @Nullable private ArcadeButton prev, next;
    @Nullable private ArcadeButton download, heart, unpublish, fetch, publish;

    /** The highlighted row, by index into the current page. */
    private int selected = -1;
    /**
     * Version of the last page whose selection was checked; -1 makes the first tick re-check
     * unless the version counter itself reads -1.
     */
    private int seenVersion = -1;

    public ExchangeScreen(ExchangeMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, W, H);
        // Label offsets are relative to leftPos/topPos and put the inventory title beside the tray
        // area.
        this.inventoryLabelX = 151;
        this.inventoryLabelY = 167;
    }

    /**
     * row is a row id from the page, not a list index; page is the zero-based page number.
     */
    private static void send(ExchangeActionPayload.Op op, int row, int page) {
        Services.NETWORK.sendToServer(new ExchangeActionPayload(op, row, page));
    }

    @Nullable
    private ExchangePagePayload page() {
        return ClientExchange.page();
    }

    private boolean drafts() {
        ExchangePagePayload p = page();
        return p != null && p.tab() == ExchangePagePayload.TAB_DRAFTS;
    }

    @Nullable
    private ExchangePagePayload.Row selectedRow() {
        ExchangePagePayload p = page();
        // The index can outlive the page it was picked on, so it is bounds-checked on every read.
        if (p == null || selected < 0 || selected >= p.rows().size()) return null;
        return p.rows().get(selected);
    }

    /**
     * Positions are relative to the window and need leftPos/topPos, so buttons can only be built
     * in init(); every button is 14 pixels tall.
     */
    private ArcadeButton button(int rx, int ry, int w, String key, Runnable action) {
        ArcadeButton b = addRenderableWidget(new ArcadeButton(leftPos + rx, topPos + ry, w, 14,
                Component.translatable(key), btn -> action.run()));
        buttons.add(b);
        return b;
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again on resize, so without this the list would keep buttons from the
        // previous layout.
        buttons.clear();

        // Tabs sit above the list column.
        gamesTab = button(PAD - 4, 28, 60, "neroarcade.exchange.tab.games",
                () -> { selected = -1; send(ExchangeActionPayload.Op.PAGE, 0, 0); });
        // 64 is the games tab's width of 60 plus a 4-pixel gap.
        draftsTab = button(PAD - 4 + 64, 28, 92, "neroarcade.exchange.tab.drafts",
                () -> { selected = -1; send(ExchangeActionPayload.Op.DRAFTS, 0, 0); });

        // Page turners, just under the list.
        int by = LIST_B + 4;

        prev = button(PAD - 4, by, 18, "neroarcade.exchange.button.prev", () -> turn(-1));
        // Placed so its right edge meets the list's right edge.
        next = button(LIST_R - 18, by, 18, "neroarcade.exchange.button.next", () -> turn(1));

        // The things you do with a row, in the right-hand pane. DOWNLOAD takes the
        // full width.
        int py = 112;
        // Full pane width less a 4-pixel margin each side: 316 - 212 - 8 = 96.
        download = button(PANE_L + 4, py, PANE_R - PANE_L - 8, "neroarcade.exchange.button.download",
                () -> act(ExchangeActionPayload.Op.DOWNLOAD));
        heart = button(PANE_L + 4, py + 16, 34, "neroarcade.exchange.button.heart",
                () -> act(ExchangeActionPayload.Op.HEART));
        // Starts after HEART (4 + 34 + 4 = 42) and is 104 - 46 = 58 wide, ending 4 pixels inside
        // the pane like DOWNLOAD.
        unpublish = button(PANE_L + 42, py + 16, PANE_R - PANE_L - 46,
                "neroarcade.exchange.button.unpublish", () -> act(ExchangeActionPayload.Op.UNPUBLISH));
        unpublish.danger(true);

        // The Drafts tab has its own verb, taking DOWNLOAD's place, so nothing shifts when
        // you swap tabs.
        fetch = button(PANE_L + 4, py, PANE_R - PANE_L - 8, "neroarcade.exchange.button.fetch",
                () -> act(ExchangeActionPayload.Op.FETCH_DRAFT));

        // PUBLISH sits beside the tray, above the status trough.
        publish = button(PAD + 28, TROUGH_T - 25, 106, "neroarcade.exchange.button.publish",
                () -> send(ExchangeActionPayload.Op.PUBLISH, 0, 0));

        // Every button carries help text.
        gamesTab.setHelp(Component.translatable("neroarcade.exchange.help.games"));
        draftsTab.setHelp(Component.translatable("neroarcade.exchange.help.drafts"));
        download.setHelp(Component.translatable("neroarcade.exchange.help.download"));
        heart.setHelp(Component.translatable("neroarcade.exchange.help.heart"));
        unpublish.setHelp(Component.translatable("neroarcade.exchange.help.unpublish"));
        fetch.setHelp(Component.translatable("neroarcade.exchange.help.fetch"));
        publish.setHelp(Component.translatable("neroarcade.exchange.help.publish"));

        // Sets every button's state now, before the first tick.
        refresh();
    }

    /**
     * No bounds check here: prev and next are greyed at the first and last pages by refresh().
     */
    private void turn(int delta) {
        ExchangePagePayload p = page();
        if (p == null) return;
        selected = -1;
        // Stays on the current tab; the page number asked for is the current one plus delta.
        send(drafts() ? ExchangeActionPayload.Op.DRAFTS : ExchangeActionPayload.Op.PAGE,
                0, p.page() + delta);
    }

    /**
     * Sends nothing without a selected row and a page; refresh() already greys these buttons then.
     */
    private void act(ExchangeActionPayload.Op op) {
        ExchangePagePayload.Row row = selectedRow();
        ExchangePagePayload p = page();
        // The row's id and the current page ride along with the action.
        if (row != null && p != null) send(op, row.id(), p.page());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (seenVersion != ClientExchange.version()) {
            seenVersion = ClientExchange.version();
            // Drop a selection that the new page no longer holds.
            ExchangePagePayload p = page();
            // Only the index is checked: an index still in range is kept, whatever row now holds
            // it.
            if (p == null || selected >= p.rows().size()) selected = -1;
        }
        refresh();
    }

    /** Re-derive every button from the data on hand - called every tick and after a click. */
    private void refresh() {
        // Buttons are null until init() has run.
        if (download == null || heart == null || unpublish == null || fetch == null || publish == null
                || prev == null || next == null || gamesTab == null || draftsTab == null) return;
        ExchangePagePayload p = page();
        boolean enabled = p != null && p.enabled();
        Component off = Component.translatable("neroarcade.exchange.deny.disabled");
        Component noRow = Component.translatable("neroarcade.exchange.why.select");
        ExchangePagePayload.Row row = selectedRow();
        // DOWNLOAD and FETCH both need a blank cartridge in tray slot 0.
        boolean tray = menu.tray().getItem(0).is(ModItems.BLANK_CARTRIDGE.get());
        boolean draftTab = drafts();

        // Only the verbs this TAB speaks belong on it.
        download.visible = !draftTab;
        heart.visible = !draftTab;
        unpublish.visible = !draftTab;
        fetch.visible = draftTab;

        // Every greyed button carries the reason it is off.
        set(gamesTab, null);
        set(draftsTab, null);
        set(prev, p == null || p.page() <= 0 ? Component.translatable("neroarcade.exchange.why.first_page") : null);
        set(next, p == null || p.page() + 1 >= p.pageCount()
                ? Component.translatable("neroarcade.exchange.why.last_page") : null);

        set(download, !enabled ? off : row == null ? noRow
                : !tray ? Component.translatable("neroarcade.exchange.deny.need_blank") : null);
        set(fetch, !enabled ? off : row == null ? noRow
                : !tray ? Component.translatable("neroarcade.exchange.deny.need_blank") : null);
        set(heart, !enabled ? off : row == null ? noRow
                : row.has(ExchangePagePayload.ROW_HEARTED) ? Component.translatable("neroarcade.exchange.deny.already_hearted")
                : row.has(ExchangePagePayload.ROW_MINE) && p != null && !p.moderator()
                        ? Component.translatable("neroarcade.exchange.deny.own_heart") : null);
        set(unpublish, !enabled ? off : row == null ? noRow
                : !row.has(ExchangePagePayload.ROW_MINE) ? Component.translatable("neroarcade.exchange.deny.unpublish_not_yours") : null);

        // Publishing needs a cartridge in the tray or in the main hand.
        ItemStack trayStack = menu.tray().getItem(0);
        boolean cartridge = trayStack.is(ModItems.CARTRIDGE.get())
                || (minecraft != null && minecraft.player != null
                && minecraft.player.getMainHandItem().is(ModItems.CARTRIDGE.get()));
        set(publish, !enabled ? off : !cartridge
                ? Component.translatable("neroarcade.exchange.deny.need_cartridge") : null);
    }

    /** null turns the button on; anything else switches it off and is the explanation. */
    private static void set(ArcadeButton b, @Nullable Component why) {
        if (why == null) b.enable();
        else b.disable(why);
    }

    // --- list -------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click on a row is consumed here and never reaches the widgets or slots.
        int row = rowAt(event.x(), event.y());
        if (row >= 0) {
            selected = row;
            // On the games tab the selection is reported to the server.
            ExchangePagePayload p = page();
            if (p != null && !drafts()) {
                // rowAt() has already checked row against this page's size.
                send(ExchangeActionPayload.Op.SELECT, p.rows().get(row).id(), p.page());
            }
            refresh();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private int rowHeight() {
        ExchangePagePayload p = page();
        // Rows are sized for at least eight, so a short page keeps its spacing.
        int n = p == null ? 8 : Math.max(1, Math.max(p.rows().size(), 8));
        return Math.max(10, (LIST_B - LIST_T - 4) / n);
    }

    private int rowAt(double mx, double my) {
        ExchangePagePayload p = page();
        if (p == null) return -1;
        double lx = mx - leftPos;
        // The 2-pixel offset matches where drawRows() starts the first row.
        double ly = my - topPos - LIST_T - 2;
        // The 1-pixel inset on each side matches the highlight band's width.
        if (lx < LIST_L + 1 || lx >= LIST_R - 1 || ly < 0) return -1;
        int index = (int) (ly / rowHeight());
        // Clicks below the last row on the page select nothing.
        return index < p.rows().size() ? index : -1;
    }

    // --- paint ------------------------------------------------------------

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        ExchangePagePayload p = page();

        // Window chrome and the console title-bar.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, ArcadeColours.EDGE);
        g.fill(x, y, x + W, y + H, ArcadeColours.INNER);
        g.fill(x + 1, y + 1, x + W - 1, y + H - 1, ArcadeColours.PANEL);
        g.fill(x + 1, y + 1, x + W - 1, y + 3, ArcadeColours.opaque(ArcadeColours.NEON));

        g.text(font, title, x + PAD, y + 6, ArcadeColours.TITLE, false);

        // The drafts quota, top right.
        if (p != null) {
            Component quota = Component.translatable("neroarcade.exchange.drafts_used",
                    p.draftsUsed(), p.draftsMax());
            // Right-aligned against the window's right padding.
            g.text(font, quota, x + W - PAD - font.width(quota), y + 6, ArcadeColours.SUBTLE, false);
        }
        g.text(font, Component.translatable("neroarcade.exchange.subtitle"), x + PAD, y + 17, ArcadeColours.SUBTLE, false);

        // Panes and their titles.
        section(g, x + LIST_L, y + LIST_T - 2, x + LIST_R, y + LIST_B,
                Component.translatable(drafts() ? "neroarcade.exchange.tab.drafts" : "neroarcade.exchange.tab.games"));
        drawRows(g, p, mouseX, mouseY);

        drawPane(g, p, mouseX, mouseY);

        // The page number, centred under the list between the turners.
        if (p != null) {
            // Pages are zero-based on the wire and shown from 1.
            g.centeredText(font, Component.translatable("neroarcade.exchange.page", p.page() + 1, p.pageCount()),
                    x + (LIST_L + LIST_R) / 2, y + LIST_B + 7, ArcadeColours.SUBTLE);
        }

        // Slot plates: dark inset on a hard frame.
        for (Slot slot : menu.slots) {
            // Plates start 1 pixel up-left of the slot origin and are 18 square, framing the
            // 16-pixel item.
            int sx = x + slot.x - 1, sy = y + slot.y - 1;
            g.fill(sx, sy, sx + 18, sy + 18, ArcadeColours.BUTTON_EDGE);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, ArcadeColours.SLOT_FRAME);
        }
        g.text(font, Component.translatable("neroarcade.exchange.tray"), x + ExchangeMenu.TRAY_X - 1,
                y + ExchangeMenu.TRAY_Y - 11, ArcadeColours.SUBTLE, false);
        wrapped(g, Component.translatable("neroarcade.exchange.tray_hint"),
                x + ExchangeMenu.TRAY_X, y + ExchangeMenu.TRAY_Y + 20, 130, 1, ArcadeColours.SUBTLE);

        // The status trough under the tray: hard frame, dark fill.
        int tr = y + TROUGH_T;
        int bx = x + 1, bxr = x + 148;
        g.fill(bx, tr, bxr, y + H - 1, ArcadeColours.TROUGH);
        g.fill(bx, tr, bxr, tr + 1, 0xFF2A3A4D);

        // A small colour mark opens the status line.
        Component status = statusLine(p);
        int colour = statusColour(p);
        g.fill(x + PAD, tr + 6, x + PAD + 4, tr + 10, colour);
        // Up to three lines at a 10-pixel pitch fit in the trough.
        wrapped(g, status, x + PAD + 8, tr + 4, 128, 3, colour);

        // Super last, so the widgets and slots draw over the chrome.
        super.extractContents(g, mouseX, mouseY, partialTick);
    }

    private void drawRows(GuiGraphicsExtractor g, @Nullable ExchangePagePayload p, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        if (p == null) {
            g.text(font, Component.translatable("neroarcade.exchange.loading"), x + LIST_L + 6, y + LIST_T + 6, ArcadeColours.SUBTLE, false);
            return;
        }
        if (p.rows().isEmpty()) {
            wrapped(g, Component.translatable(drafts() ? "neroarcade.exchange.empty_drafts"
                    : "neroarcade.exchange.empty"),
                    x + LIST_L + 6, y + LIST_T + 6, LIST_R - LIST_L - 12, 4, ArcadeColours.SUBTLE);
            return;
        }
        int h = rowHeight();
        int hover = rowAt(mouseX, mouseY);
        for (int i = 0; i < p.rows().size(); i++) {
            ExchangePagePayload.Row row = p.rows().get(i);
            // Row y comes from the same rowHeight() that rowAt() uses, so clicks and drawing
            // agree.
            int ry = y + LIST_T + 2 + i * h;

            // Selection and hover read by a flat translucent band.
            if (i == selected) g.fill(x + LIST_L + 1, ry, x + LIST_R - 1, ry + h - 1, ArcadeColours.SELECTED_ROW);
            else if (i == hover) g.fill(x + LIST_L + 1, ry, x + LIST_R - 1, ry + h - 1, 0x182FE3FF);

            // slotColours is indexed by ModuleType ordinal; the stripe uses the THEME slot's
            // colour.
            int theme = p.rows().get(i).slotColours()[ModuleType.THEME.ordinal()];
            g.fill(x + LIST_L + 3, ry + 1, x + LIST_L + 6, ry + h - 2, ArcadeColours.opaque(theme));

            // Right edge: counts on the games tab, age on the drafts tab.
            Component right = drafts()
                    ? Component.translatable("neroarcade.exchange.row.age", row.ageDays())
                    : Component.translatable("neroarcade.exchange.row.counts", row.hearts(), row.plays());
            int rw = font.width(right);
            // (h - 8) / 2 centres the 8-pixel text; with h = 14 that is 3.
            g.text(font, right, x + LIST_R - 4 - rw, ry + (h - 8) / 2, ArcadeColours.SUBTLE, false);

            int titleColour = row.has(ExchangePagePayload.ROW_UNREADABLE) ? 0xFFFF7A7A : 0xFFE8ECF4;
            // The title's width is what remains after the right-edge text and the margins: 204 -
            // 17 - rw.
            fitted(g, Component.literal(row.title()), x + LIST_L + 9, ry + (h - 8) / 2,
                    LIST_R - LIST_L - 17 - rw, titleColour);
        }

        // A row that cannot be read says why on hover.
        if (hover >= 0) {
            ExchangePagePayload.Row row = p.rows().get(hover);
            if (row.has(ExchangePagePayload.ROW_UNREADABLE)) {
                tooltip(g, List.of(Component.translatable("neroarcade.exchange.deny.unreadable")), mouseX, mouseY);
            }
        }
    }

    // --- pane -------------------------------------------------------------

    private void drawPane(GuiGraphicsExtractor g, @Nullable ExchangePagePayload p, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        ExchangePagePayload.Row row = selectedRow();
        section(g, x + PANE_L, y + LIST_T - 2, x + PANE_R, y + LIST_B,
                row == null ? Component.translatable("neroarcade.exchange.pane")
                        : Component.literal(row.title()));

        // Inner column: starts 5 pixels into the pane and is 104 - 16 + 6 = 94 wide.
        int px = x + PANE_L + PAD - 3;
        int pw = PANE_R - PANE_L - PAD * 2 + 6;

        if (row == null) {
            wrapped(g, Component.translatable(p != null && !p.enabled()
                            ? "neroarcade.exchange.disabled_banner" : "neroarcade.exchange.pick"),
                    px, y + LIST_T + 6, pw, 5, ArcadeColours.SUBTLE);
            return;
        }

        int py = y + LIST_T + 5;
        Component by = row.credit().isEmpty()
                ? Component.translatable("neroarcade.exchange.anonymous")
                : Component.translatable("neroarcade.exchange.by", row.credit());
        // The credit line is shown only on the games tab, so drafts start their tags one line
        // higher.
        if (!drafts()) {
            fitted(g, by, px, py, pw, ArcadeColours.SUBTLE);
            py += 11;
        }

        // Tags, outlined labels in the colour of the module they name.
        int tx = px;
        for (String word : row.tags()) {
            Component tag = Component.translatable(GenreTags.langKey(word));
            int tw = font.width(tag) + 4;
            if (tx + tw > px + pw) { tx = px; py += 11; }
            int colour = ArcadeColours.opaque(tagColour(word));
            g.outline(tx, py - 1, tw, 10, colour);
            g.text(font, tag, tx + 2, py, colour, false);
            tx += tw + 2;
        }
        py += 13;

        // Ten slot glyphs, five to a row; an empty slot is drawn dim.
        ModuleType[] types = ModuleType.values();
        int hovered = -1;
        // Both limits apply: the grid has ten places, and there are only as many slots as
        // ModuleType values.
        for (int i = 0; i < 10 && i < types.length; i++) {
            // 10-pixel cells on a 12-pixel pitch, so five cells make a 58-pixel row.
            int sx = px + (i % 5) * 12;
            int sy = py + (i / 5) * 12;
            g.fill(sx, sy, sx + 10, sy + 10, 0xFF0B0F1A);
            int glyph = ExchangeSlotTips.filled(row, i)
                    ? ArcadeColours.opaque(types[i].colour) : ArcadeColours.opaque(ExchangePages.EMPTY_SLOT);
            SlotGlyph.draw(g, sx + 2, sy + 2, types[i], glyph, 1);
            if (mouseX >= sx && mouseX < sx + 10 && mouseY >= sy && mouseY < sy + 10) hovered = i;
        }
        // The numbers sit below the second row of slots, and only where they clear the buttons.
        int countsY = py + 26;
        // DOWNLOAD/FETCH start at topPos + 112, so the 9-pixel line must end at or above y + 111.
        if (!drafts() && countsY + 9 <= y + 111) {
            fitted(g, Component.translatable("neroarcade.exchange.row.counts", row.hearts(), row.plays()),
                    px, countsY, pw, ArcadeColours.SUBTLE);
        }

        // A slot glyph is a shape, not a word - name it on hover.
        if (hovered >= 0) {
            tooltip(g, slotTooltip(row, hovered), mouseX, mouseY);
        }
    }

    /** Wraps each line to the tooltip width and shows the result next frame. */
    private void tooltip(GuiGraphicsExtractor g, List<Component> lines, int mx, int my) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component line : lines) out.addAll(font.split(line, 200));
        g.setTooltipForNextFrame(font, out, mx, my);
    }

    /** The slot's name in its colour, then the chips this game has in it. */
    private static List<Component> slotTooltip(ExchangePagePayload.Row row, int index) {
        // index must be below the number of ModuleType values.
        ModuleType type = ModuleType.values()[index];
        List<Component> lines = new ArrayList<>(2);
        lines.add(Component.translatable(ExchangeSlotTips.slotKey(index))
                .withStyle(s -> s.withColor(type.colour)));

        // The colour follows chipsIn() while the names come from chipKeys(); an empty slot's line
        // is grey.
        boolean empty = row.chipsIn(index).isEmpty();
        MutableComponent names = Component.empty();
        List<String> keys = ExchangeSlotTips.chipKeys(row, index);
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) names.append(Component.literal(" + "));
            names.append(Component.translatable(keys.get(i)));
        }
        lines.add(names.withStyle(s -> s.withColor(empty ? ArcadeColours.TEXT_SUBTLE : ArcadeColours.TEXT_LIGHT)));
        return lines;
    }

    /** The genre tag's colour is the chip colour of the module it names. */
    private static int tagColour(String genreTag) {
        // The first module whose genre tag matches wins; a tag no module names is grey.
        for (ArcadeModule module : ModuleRegistry.all()) {
            if (genreTag.equals(module.genreTag())) return module.type().colour;
        }
        return ArcadeColours.TEXT_SUBTLE;
    }

    // --- band -------------------------------------------------------------

    /** The server's status message comes first; otherwise a hint for the current tab. */
    private Component statusLine(@Nullable ExchangePagePayload p) {
        // Order: loading, then the server's message, then the disabled notice, then the tab hint.
        if (p == null) return Component.translatable("neroarcade.exchange.loading");
        if (!p.statusKey().isEmpty()) return Component.translatable(p.statusKey(), p.statusArgs().toArray());
        if (!p.enabled()) return Component.translatable("neroarcade.exchange.deny.disabled");
        return Component.translatable(drafts() ? "neroarcade.exchange.hint_drafts" : "neroarcade.exchange.hint");
    }

    /** The status colour by kind; the ordinary line stays grey. */
    private static int statusColour(@Nullable ExchangePagePayload p) {
        if (p == null) return ArcadeColours.SUBTLE;
        return switch (p.statusKind()) {
            case ExchangePagePayload.STATUS_OK -> ArcadeColours.OK_TEXT;
            case ExchangePagePayload.STATUS_DENY -> ArcadeColours.DENY_TEXT;
            case ExchangePagePayload.STATUS_PENDING -> ArcadeColours.AMBER_TEXT;
            // With no status kind, a disabled exchange still reads in the deny colour.
            default -> p.enabled() ? ArcadeColours.SUBTLE : ArcadeColours.DENY_TEXT;
        };
    }

    // --- text -------------------------------------------------------------

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Only the inventory title is drawn here; the window title is drawn in extractContents().
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, ArcadeColours.SUBTLE, false);
    }

    // --- primitives -------------------------------------------------------

    /** An outlined box; the caption opens a gap in the top line. */
    private void section(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, Component caption) {
        g.outline(x0, y0, x1 - x0, y1 - y0, 0xFF2A3A4D);
        // The gap runs from x0 + 4 to x0 + 8 + w, leaving 2 pixels each side of a caption drawn at
        // x0 + 6.
        int w = Math.min(font.width(caption), x1 - x0 - 12);
        g.fill(x0 + 4, y0, x0 + PAD + w, y0 + 1, ArcadeColours.PANEL);
        // y0 - 4 centres the 8-pixel caption on the top line.
        fitted(g, caption, x0 + 6, y0 - 4, x1 - x0 - 12, ArcadeColours.SUBTLE);
    }

    /** Truncates with an ellipsis rather than clipping mid-glyph at a pane edge. */
    private void fitted(GuiGraphicsExtractor g, Component text, int x, int y, int width, int colour) {
        // A zero or negative width draws nothing.
        if (width <= 0) return;
        if (font.width(text) <= width) {
            g.text(font, text, x, y, colour, false);
            return;
        }
        String ellipsis = "\u2026";
        // The ellipsis's width is taken off first so the cut text plus the ellipsis fits in width.
        FormattedText cut = font.substrByWidth(text, Math.max(0, width - font.width(ellipsis)));
        g.text(font, Language.getInstance().getVisualOrder(
                FormattedText.composite(cut, FormattedText.of(ellipsis))), x, y, colour, false);
    }

    /** Wraps to real lines instead of truncating, up to maxLines. */
    private void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int maxLines, int colour) {
        // The width is floored at 8 so the split never gets a zero or negative width; lines sit 10
        // pixels apart.
        List<FormattedCharSequence> lines = font.split(text, Math.max(8, width));
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.text(font, lines.get(i), x, y + i * 10, colour, false);
        }
    }
}
