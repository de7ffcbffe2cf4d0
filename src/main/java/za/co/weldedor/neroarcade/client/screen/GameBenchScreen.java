/*
 * Drives the client side of the game bench: each tick it reads the shared ClientBenchState, reacts
 * when its version changes, and turns player input into BenchEditPayload, LeaveSeatPayload or key
 * events for the server. containerTick runs the cycle: onState on a new version, then the delayed
 * title send, then the preview, then refresh. refresh re-derives button states from a
 * BenchModel.Context and rebuilds the parameter controls only when a key string changes. The
 * preview is drawn off-screen into a ScreenTexture and blitted into a 64×64 frame. Painting is
 * three passes: the panel, the inherited slots and widgets, then hover tooltips on top.
 */
package za.co.weldedor.neroarcade.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.bench.BenchLayout;
import za.co.weldedor.neroarcade.bench.BenchSlots;
import za.co.weldedor.neroarcade.bench.GameBenchMenu;
import za.co.weldedor.neroarcade.bench.TitleRules;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.client.ArcadeClientConfig;
import za.co.weldedor.neroarcade.client.ArcadeColours;
import za.co.weldedor.neroarcade.client.bench.BenchModel;
import za.co.weldedor.neroarcade.client.bench.BenchPreview;
import za.co.weldedor.neroarcade.client.bench.ClientBenchState;
import za.co.weldedor.neroarcade.client.hud.ArcadeHud;
import za.co.weldedor.neroarcade.client.input.ArcadeKeys;
import za.co.weldedor.neroarcade.client.match.ClientMatch;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.client.render.CabinetScreens;
import za.co.weldedor.neroarcade.client.render.ScreenAssets;
import za.co.weldedor.neroarcade.client.render.ScreenTexture;
import za.co.weldedor.neroarcade.client.widget.ArcadeButton;
import za.co.weldedor.neroarcade.client.widget.PropControl;
import za.co.weldedor.neroarcade.client.widget.SlotGlyph;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.BenchWarning;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValue;
import za.co.weldedor.neroarcade.module.PropertyValues;
import za.co.weldedor.neroarcade.network.BenchEditPayload;
import za.co.weldedor.neroarcade.network.BenchStatePayload;
import za.co.weldedor.neroarcade.network.LeaveSeatPayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModSounds;
import za.co.weldedor.neroarcade.runtime.MatchState;

/**
 * The game bench: the module rack on the left, the live preview and the
 * selected chip's parameters on the right, the buttons and the status line
 * underneath.
 */
public class GameBenchScreen extends AbstractContainerScreen<GameBenchMenu> {

    /**
     * Panel size in GUI pixels, passed to the container screen so leftPos and topPos centre it;
     * every other offset below is relative to that corner.
     */
    public static final int W = 440;
    public static final int H = 264;
    private static final int PAD = 8;

    /**
     * Horizontal bounds of the rack section; rowAt uses them for hit testing and drawRows for the
     * selected-row highlight.
     */
    private static final int RACK_L = 4, RACK_R = 256;
    /**
     * Horizontal bounds of the right column, shared by the preview and parameter sections and the
     * title field.
     */
    private static final int COL_L = 262, COL_R = 436;
    /**
     * Top-left of the 64×64 preview frame; its caption sits 3 pixels below the frame's bottom
     * edge.
     */
    private static final int PREVIEW_X = 266, PREVIEW_Y = 33;
    /**
     * Vertical bounds of the parameter section; controls sit at PARAMS_TOP + 12 + row × 11 and are
     * 10 high, so the fourth row (row 3) spans 159 to 169 and still fits above 170.
     */
    private static final int PARAMS_TOP = 114, PARAMS_BOTTOM = 170;
    /**
     * Top of the button row; the rack section's frame ends 4 pixels above it, at 212.
     */
    private static final int BUTTONS_Y = 216;
    /**
     * Top of the status trough; the credit label is drawn 12 pixels above it, at 236.
     */
    private static final int TROUGH_TOP = 248;

    /** Ticks after the last keystroke before the title is sent. */
    private static final int TITLE_SEND_DELAY = 10;

    /** Explanatory tooltips wrap here. */
    private static final int TOOLTIP_WIDTH = 220;

    /**
     * Runs the demo game shown when there is no live test match and no refused build.
     */
    private final BenchPreview preview = new BenchPreview();
    /**
     * Starts on the NEON_VOID sheets; updatePreview calls use() every tick to switch to the theme
     * of whatever it is about to draw.
     */
    private final ScreenRenderer previewRenderer =
        new ScreenRenderer(ScreenAssets.sheets(ThemePalettes.Theme.NEON_VOID), ScreenAssets.font());
    /**
     * Receives the rendered preview every tick; drawPreview blits it, and removed() closes it.
     */
    private final ScreenTexture previewTexture = new ScreenTexture(
        Identifier.fromNamespaceAndPath("neroarcade", "dynamic/bench_preview"));
    /**
     * Parameter widgets currently on screen; each is also registered as a renderable widget, so
     * rebuildProps must remove them from the screen before clearing this list.
     */
    private final List<PropControl> propControls = new ArrayList<>();
    /**
     * One clear button per ModuleType, indexed by ordinal; entries stay null until init fills
     * them, which is why refresh and drawRows check for null.
     */
    private final ArcadeButton[] clearButtons = new ArcadeButton[ModuleType.values().length];

    /**
     * Created in init; null before it runs, so every use checks first.
     */
    private @Nullable EditBox titleBox;
    private @Nullable ArcadeButton testButton;
    private @Nullable ArcadeButton saveButton;
    private @Nullable ArcadeButton loadButton;
    /**
     * Row and stack whose chip the parameter section shows. chooseDefaultSelection moves them
     * until selectionChosen is set, which only a click on a row does.
     */
    private ModuleType selected = ModuleType.ARENA;
    private int selectedStack = 0;
    private boolean selectionChosen;
    /**
     * Last ClientBenchState version handled; -1 before anything is handled. Its value also feeds
     * the rebuildProps key, so each new state rebuilds the controls.
     */
    private long seenVersion = -1;
    /**
     * Status key seen last, so the deny sound plays once per change and not on every tick the same
     * failure is showing.
     */
    private String lastStatus = "";
    /**
     * Ticks left before the typed title is sent; -1 means nothing is pending. Each edit resets it
     * to 10, so the title goes out only after ten quiet ticks.
     */
    private int titleSendIn = -1;
    /**
     * Set once onClose has sent STOP_TEST, so removed() does not also send a LeaveSeatPayload for
     * the same test.
     */
    private boolean stopSent;
    /**
     * Frame counter handed to the renderers for animation.
     */
    private int ticks;
    /**
     * Key of the last parameter build; an empty string never matches a real key, so clearing it
     * forces the next refresh to rebuild.
     */
    private String builtPropsFor = "";

    /**
     * Places the inventory label at x 261, y 171 (H − 93) in panel coordinates, inside the right
     * column.
     */
    public GameBenchScreen(final GameBenchMenu menu, final Inventory inv,
                           final Component title) {
        super(menu, inv, title, W, H);
        this.inventoryLabelX = 261;
        this.inventoryLabelY = H - 93;
    }

    /** The last bench state received, or null if none has arrived yet. */
    private @Nullable BenchStatePayload state() { return ClientBenchState.state(); }

    /**
     * The bench's position from the last state; while it is null, send and action drop their
     * messages and refresh disables the main buttons.
     */
    private @Nullable BlockPos benchPos() {
        final var s = state();
        return s == null ? null : s.bench();
    }

    /**
     * Either source saying a test is running is enough, so the screen acts as testing as soon as
     * the menu or the state reports it.
     */
    private boolean testing() {
        final var s = state();
        return (s != null && s.testing()) || this.menu.testing();
    }

    /**
     * Wraps one edit in a BenchEditPayload, sending the row as its ordinal; callers fill fields
     * that do not apply with placeholders, as flushTitle does with ARENA, 0, "" and false.
     */
    private void send(final BenchEditPayload.Op op, final ModuleType row, final int stack,
                      final String prop, final int value, final boolean boolValue, final String text) {
        final BlockPos pos = this.benchPos();
        if (pos != null) {
            Services.NETWORK.sendToServer(new BenchEditPayload(pos, op, row.ordinal(),
                stack, prop, value, boolValue, text));
        }
    }

    /**
     * Shorthand for edits that carry only the bench position and the operation.
     */
    private void action(final BenchEditPayload.Op op) {
        final BlockPos pos = this.benchPos();
        if (pos != null) {
            Services.NETWORK.sendToServer(BenchEditPayload.action(pos, op));
        }
    }

    /**
     * Reads the menu's container at a rack index and maps the stack to its module; the result is
     * empty when the stack yields no module.
     */
    private Optional<ArcadeModule> moduleAt(final int rackIndex) {
        return ModuleChips.moduleOf(this.menu.container().getItem(rackIndex));
    }

    /**
     * The stored props that belong on `stack`'s chip, or null if it has none.
     *
     * {@link ResolvedGame} flattens the rack into one list per type and knows
     * nothing about slots; the screen has to walk the rack the same way to find
     * out where in that list this chip came from. The chip at that index is
     * checked against the one in the slot before its props are used.
     */
    private @Nullable PropertyValues propsAt(final ModuleType type, final int stack) {
        final ResolvedGame game = ClientBenchState.resolved();
        if (game == null) return null;
        // Counts the filled stacks before this one. With stack 0 empty, stack 1 filled and stack 2
        // asked for, listIndex ends at 1, the chip's place in the resolved list.
        int listIndex = 0;
        for (int s = 0; s < stack; s++) {
            if (this.moduleAt(BenchSlots.index(type, s)).isPresent()) listIndex++;
        }
        final List<? extends ArcadeModule> modules = game.modules(type);
        final Optional<ArcadeModule> here = this.moduleAt(BenchSlots.index(type, stack));
        // A short list, an empty slot or an id mismatch means the resolved game no longer matches
        // the rack, and callers fall back to defaults on null.
        if (listIndex >= modules.size() || here.isEmpty()
            || !modules.get(listIndex).id().equals(here.get().id())) return null;
        return game.props(type, listIndex);
    }

    /**
     * Packs what BenchModel needs to decide buttons: before any state arrives, canSave falls back
     * to "the tray holds something"; the title counts as empty after trimming; a refused build is
     * flagged.
     */
    private BenchModel.Context context() {
        final var s = state();
        final ItemStack tray = this.menu.container().getItem(BenchSlots.TRAY);
        final boolean canSave = s != null ? s.canSave() : !tray.isEmpty();
        final String typed = this.titleBox == null ? "" : this.titleBox.getValue().trim();
        return new BenchModel.Context(this.testing(), canSave, tray.is(ModItems.CARTRIDGE.get()),
            typed.isEmpty(), ClientBenchState.refused() != null);
    }

    /**
     * Screen calls this to lay the widgets out again at the current leftPos and topPos; clearing
     * builtPropsFor makes the refresh below rebuild the parameter controls in the new place.
     */
    @Override
    protected void init() {
        super.init();
        final int x = this.leftPos, y = this.topPos;

        // Title field at COL_L + 102 (x 364), to the right of its label at x 338 that drawPanel
        // paints.
        final EditBox box = new EditBox(this.font, x + COL_L + 102, y + 38, 68, 14,
            Component.translatable("neroarcade.bench.title_label"));
        box.setMaxLength(TitleRules.MAX_LENGTH);
        box.setHint(Component.translatable("neroarcade.bench.title_hint"));
        // The value is set before the responder is attached, so filling in the stored title does
        // not itself schedule a send.
        box.setValue(this.currentTitle());
        // Every edit restarts the delay, which containerTick counts down to a single flushTitle.
        box.setResponder(text -> this.titleSendIn = TITLE_SEND_DELAY);
        box.setTooltip(Tooltip.create(Component.translatable(
            "neroarcade.bench.help.title", TitleRules.MAX_LENGTH)));
        this.titleBox = this.addRenderableWidget(box);

        this.testButton = this.addRenderableWidget(new ArcadeButton(
            x + RACK_L, y + BUTTONS_Y, 66, 16,
            Component.translatable("neroarcade.bench.button.test_play"),
            b -> this.pressTest()));
        this.saveButton = this.addRenderableWidget(new ArcadeButton(
            x + RACK_L + 70, y + BUTTONS_Y, 104, 16,
            Component.translatable("neroarcade.bench.button.save"), b -> {
                // The pending title is flushed first so the server has it before it handles SAVE.
                this.flushTitle();
                this.action(BenchEditPayload.Op.SAVE);
            }));
        this.loadButton = this.addRenderableWidget(new ArcadeButton(
            x + RACK_L + 178, y + BUTTONS_Y, 50, 16,
            Component.translatable("neroarcade.bench.button.load"),
            b -> this.action(BenchEditPayload.Op.LOAD)));

        // One hidden ✕ button per row, 14 pixels in from the rack's right edge; refresh shows it
        // only while the row has ghost slots.
        for (final ModuleType type : ModuleType.values()) {
            final int rowTop = y + BenchLayout.rowTop(type.ordinal());
            final ArcadeButton clear = new ArcadeButton(
                x + RACK_R - 14, rowTop + 3, 12,
                12, Component.literal("✕"), b -> this.clearGhosts(type));
            clear.danger(true);
            clear.setHelp(Component.translatable(BenchModel.helpKey(BenchModel.Button.CLEAR)));
            clear.visible = false;
            this.clearButtons[type.ordinal()] = this.addRenderableWidget(clear);
        }
        this.builtPropsFor = "";
        this.refresh();
    }

    /**
     * Maps the stored "Untitled" to an empty string, so the hint shows and flushTitle never
     * re-sends that placeholder.
     */
    private String currentTitle() {
        final var s = this.state();
        if (s == null) return "";
        final String title = s.draft().title();
        return "Untitled".equals(title) ? "" : title;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        ++this.ticks;

        // A version change runs onState before the title and preview steps, so both see the newest
        // state this tick.
        final long version = ClientBenchState.version();
        if (version != this.seenVersion) {
            this.seenVersion = version;
            this.onState();
        }

        // Commit the title only once typing stops.
        if (this.titleSendIn > 0 && --this.titleSendIn == 0) this.flushTitle();

        // The preview is redrawn every tick, and refresh runs last so buttons and controls reflect
        // everything handled above.
        this.updatePreview();
        this.refresh();
    }

    /**
     * The preview gets the resolved game even when the state is null, so a cleared state also
     * clears the demo.
     */
    private void onState() {
        final var s = this.state();
        this.preview.setGame(ClientBenchState.resolved());
        if (s == null) return;

        // The stored title only replaces the field when the player is not editing it and no send
        // is pending, so typing is never overwritten mid-word.
        if (this.titleBox != null && !this.titleBox.isFocused() && this.titleSendIn < 0) {
            this.titleBox.setValue(this.currentTitle());
        }
        if (!s.statusKey().equals(this.lastStatus)) {
            this.lastStatus = s.statusKey();
            // A new failure status plays the deny sound.
            if (!this.lastStatus.isEmpty() && !BenchModel.isSuccess(this.lastStatus)) {
                ArcadeClientSound.deny();
            }
        }
        // Testing swallows keys; a focused field would eat them instead.
        if (s.testing() && this.titleBox != null && this.titleBox.isFocused()) {
            this.setFocused(null);
        }
        this.builtPropsFor = ""; // slots changed; the controls might be stale
    }

    /** Send the pending title, if it exists and has changed. */
    private void flushTitle() {
        this.titleSendIn = -1;
        if (this.titleBox == null) return;
        final String typed = this.titleBox.getValue().trim();
        if (!typed.isEmpty() && !typed.equals(this.currentTitle())) {
            this.send(BenchEditPayload.Op.SET_TITLE, ModuleType.ARENA, 0, "", 0, false, typed);
        }
    }

    /**
     * Toggles the test. Before starting, the title is flushed and focus dropped, because
     * keyPressed only gives keys to ArcadeKeys while no edit box has focus.
     */
    private void pressTest() {
        if (this.testing()) {
            this.action(BenchEditPayload.Op.STOP_TEST);
        } else {
            this.flushTitle();
            this.setFocused(null);
            this.action(BenchEditPayload.Op.TEST_PLAY);
        }
    }

    /**
     * Sends one CLEAR_SLOT per ghost stack in the row and none for stacks holding real chips.
     */
    private void clearGhosts(final ModuleType type) {
        for (int s = 0; s < type.maxStack; s++) {
            if (this.menu.isGhost(BenchSlots.index(type, s))) {
                this.send(BenchEditPayload.Op.CLEAR_SLOT, type, s, "", 0, false, "");
            }
        }
    }

    /**
     * Picks one of three sources, in order: the live test match once it has a frame, then the
     * reason of a refused build, then the demo. Each path uploads exactly one frame.
     */
    private void updatePreview() {
        final boolean focused = this.minecraft != null && this.minecraft.isWindowActive();
        final ScreenRenderer r = this.previewRenderer;
        final BlockPos pos = this.benchPos();
        final ClientMatch live = pos == null ? null : ClientMatches.get(pos);

        if (this.testing() && live != null && live.latest() != null) {
            r.use(ScreenAssets.sheets(live.spriteMap().theme()), ScreenAssets.font());
            CabinetScreens.drawMatch(r, live, this.ticks);
            this.previewTexture.upload(r, live.spriteMap().theme(), ArcadeClientConfig.scanlines());
            return;
        }

        // A refused build shows its reason on the preview screen instead of the demo.
        final var reason = ClientBenchState.refused();
        if (reason != null) {
            r.use(ScreenAssets.sheets(ThemePalettes.Theme.NEON_VOID), ScreenAssets.font());
            r.drawStatus(ScreenStatus.UNREADABLE,
                CabinetScreens.reason(reason.code.name()), this.ticks);
            this.previewTexture.upload(r, ThemePalettes.Theme.NEON_VOID, ArcadeClientConfig.scanlines());
            return;
        }

        // The demo advances only while the game window is active, so it pauses instead of running
        // on unseen.
        if (focused) this.preview.advance(1);
        final MatchState demo = this.preview.state();
        final ThemePalettes.Theme theme = this.preview.spriteMap().theme();
        r.use(ScreenAssets.sheets(theme), ScreenAssets.font());
        if (demo == null) {
            r.drawStatus(ScreenStatus.NO_CARTRIDGE, "", this.ticks);
        } else {
            r.drawMatch(demo, this.preview.spriteMap(),
                EntityPositions.AUTHORITATIVE, this.ticks);
        }
        this.previewTexture.upload(r, theme, ArcadeClientConfig.scanlines());
    }

    // --- State-dependent widgets ----------------------------------------

    /** Re-derive button labels and enabled state, then the parameter controls if needed. */
    private void refresh() {
        // The context is built once and shared by every button below, so they all judge the same
        // state.
        final BenchModel.Context c = this.context();
        // With no bench position yet, apply disables every main button with the waiting reason,
        // whatever the model would say.
        final boolean noBench = this.benchPos() == null;

        if (this.testButton != null) {
            final boolean stop = c.testing();
            this.testButton.setMessage(Component.translatable(stop
                ? "neroarcade.bench.button.stop_test" : "neroarcade.bench.button.test_play"));
            this.testButton.danger(stop);
            apply(this.testButton, stop ? BenchModel.Button.STOP_TEST : BenchModel.Button.TEST_PLAY,
                c, noBench);
        }
        if (this.saveButton != null) {
            apply(this.saveButton, BenchModel.Button.SAVE, c, noBench);
        }
        if (this.loadButton != null) {
            apply(this.loadButton, BenchModel.Button.LOAD, c, noBench);
        }

        // A row's ✕ shows when any of its stacks is a ghost; its enabled state and disable reason
        // come from the CLEAR rule.
        for (final ModuleType type : ModuleType.values()) {
            final ArcadeButton clear = this.clearButtons[type.ordinal()];
            if (clear == null) continue;
            boolean ghost = false;
            for (int s = 0; s < type.maxStack; s++) {
                ghost |= this.menu.isGhost(BenchSlots.index(type, s));
            }
            clear.visible = ghost;
            final String why = BenchModel.whyDisabled(BenchModel.Button.CLEAR, c);
            if (why == null) clear.enable();
            else clear.disable(Component.translatable(why));
        }

        // Selection is settled before the controls are rebuilt, so they belong to the row and
        // stack the caption and labels show.
        this.chooseDefaultSelection();
        this.rebuildProps(c.testing());
    }

    /**
     * An enabled button gets its help text, and the test-play one is filled with the player's
     * bound key names; a disabled one gets the reason instead.
     */
    private static void apply(final ArcadeButton button, final BenchModel.Button kind,
                              final BenchModel.Context c, final boolean noBench) {
        final String why = noBench ? "neroarcade.bench.why.waiting"
            : BenchModel.whyDisabled(kind, c);
        if (why == null) {
            button.enable();
            button.setHelp(kind == BenchModel.Button.TEST_PLAY
                // The key names are read from the player's own bindings.
                ? Component.translatable(BenchModel.helpKey(kind),
                    (Object[]) testKeyNames())
                : Component.translatable(BenchModel.helpKey(kind)));
        } else {
            button.disable(Component.translatable(why));
        }
    }

    /** Select the first row with anything in it, until the player picks one. */
    private void chooseDefaultSelection() {
        if (this.selectionChosen) return;
        for (final ModuleType type : ModuleType.values()) {
            for (int s = 0; s < type.maxStack; s++) {
                if (this.moduleAt(BenchSlots.index(type, s)).isPresent()) {
                    this.selected = type;
                    this.selectedStack = s;
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds only when the key changes. The key joins row, stack, chip id (or "-"), state
     * version and testing, so a new chip, a new state or a test starting or stopping all rebuild.
     */
    private void rebuildProps(final boolean testing) {
        final int rack = BenchSlots.index(this.selected, this.selectedStack);
        // A negative index means the row has no slot for that stack, which is treated as an empty
        // slot.
        final Optional<ArcadeModule> module = rack < 0 ? Optional.empty() : this.moduleAt(rack);
        final String key = this.selected + ":" + this.selectedStack + ":"
            + module.map(m -> m.id().toString()).orElse("-") + ":" + this.seenVersion + ":" + testing;
        if (key.equals(this.builtPropsFor)) return;
        // Never tear a control out while it is being dragged.
        for (final PropControl control : this.propControls) {
            // Returning before builtPropsFor is updated leaves the key unmatched, so the next
            // refresh retries once the drag ends.
            if (control.isDragging()) return;
        }

        this.builtPropsFor = key;
        for (final PropControl control : this.propControls) this.removeWidget(control);
        this.propControls.clear();
        if (module.isEmpty()) return;

        final ArcadeModule chip = module.get();
        final PropertyValues values = this.propsAt(this.selected, this.selectedStack);
        int row = 0;
        for (final PropertySpec spec : chip.properties()) {
            // At most four controls fit the section; drawParams reports how many properties were
            // left out.
            if (row >= 4) break; // counted as "+ more" below
            final int value = valueOf(spec, values);
            // The row and stack are copied into locals, so a control keeps editing its own chip
            // even after the selection moves.
            final ModuleType type = this.selected;
            final int stack = this.selectedStack;
            // Controls start at COL_L + 62, 56 pixels right of the labels drawParams paints at
            // COL_L + 6, one row every 11 pixels.
            final PropControl control = new PropControl(
                this.leftPos + COL_L + 62, this.topPos + PARAMS_TOP + 12 + row * 11,
                104, 10, chip, spec, value, type.colour,
                (s, v) -> this.send(BenchEditPayload.Op.SET_PROP, type, stack, s.name(),
                    v, v != 0, ""));
            // During a test the controls stay visible but are disabled with the testing reason.
            if (testing) control.disableWith(Component.translatable("neroarcade.bench.why.testing"));
            this.propControls.add(this.addRenderableWidget(control));
            row++;
        }
    }

    /**
     * Turns a property into the int a control shows: INT as is, BOOL as 1 or 0, ENUM as its index
     * in the constants. With no stored values the spec's default is used. An unknown constant
     * gives indexOf −1, clamped to 0, and any RuntimeException also gives 0.
     */
    private static int valueOf(final PropertySpec spec,
                               @Nullable final PropertyValues values) {
        try {
            return switch (spec.kind()) {
                case INT -> values == null
                    ? ((PropertyValue.IntValue) spec.defaultValue()).value()
                    : values.getInt(spec.name());
                case BOOL -> (values == null
                    ? ((PropertyValue.BoolValue) spec.defaultValue()).value()
                    : values.getBool(spec.name())) ? 1 : 0;
                case ENUM -> Math.max(0, spec.constants().indexOf(values == null
                    ? ((PropertyValue.EnumValue) spec.defaultValue()).constant()
                    : values.getEnum(spec.name())));
            };
        } catch (final RuntimeException e) {
            return 0;
        }
    }

    // --- Lifecycle ------------------------------------------------------

    @Override
    public void onClose() {
        // The title is flushed first so closing does not lose a pending edit, then a running test
        // is stopped once.
        this.flushTitle();
        if (this.testing() && !this.stopSent) {
            this.stopSent = true;
            this.action(BenchEditPayload.Op.STOP_TEST);
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // Still testing and no stop was sent: give up the seat directly.
        if (this.testing() && !this.stopSent) {
            final BlockPos pos = this.benchPos();
            if (pos != null) {
                Services.NETWORK.sendToServer(new LeaveSeatPayload(pos));
            }
        }
        ArcadeKeys.releaseScreenKeys();
        this.previewTexture.close();
        super.removed();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // While testing, with no edit box focused, ArcadeKeys may claim the key as game input
        // before anything else sees it.
        if (this.testing() && !(this.getFocused() instanceof EditBox)
            && ArcadeKeys.screenKey(event, true)) return true;
        // Enter commits the title and drops focus; every other key stays in the field.
        if (this.getFocused() instanceof EditBox box && box.canConsumeInput()
            && !event.isEscape() && !event.isCycleFocus()) {
            // Enter and its equivalents send the title immediately and drop focus.
            if (event.isSelection()) {
                this.flushTitle();
                this.setFocused(null);
                return true;
            }
            // Every other key goes to the box and is reported handled, so the container screen's
            // own bindings do not fire while typing; Escape and Tab fall through to close the
            // screen or move focus.
            box.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        // Releases always go to ArcadeKeys first, so a key pressed for the test is released even
        // if the screen changed state in between.
        if (ArcadeKeys.screenKey(event, false)) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // A row click selects it; the parameters and effect follow. The click
        // still reaches the slots, so chips can be put in and taken out.
        final ModuleType row = this.rowAt(event.x(), event.y());
        if (row != null) {
            this.selected = row;
            this.selectedStack = this.stackAt(row, event.x());
            this.selectionChosen = true;
        }
        return super.mouseClicked(event, doubleClick) || row != null;
    }

    /**
     * Maps a screen point to a rack row: outside RACK_L to RACK_R gives null; otherwise the row is
     * floor((ly − ROWS_TOP) / RACK_ROW), so a point 2.5 rows below ROWS_TOP picks row 2. Points
     * above the first row or below the last give null.
     */
    private @Nullable ModuleType rowAt(final double mx, final double my) {
        final double lx = mx - this.leftPos, ly = my - this.topPos;
        if (lx < RACK_L || lx >= RACK_R) return null;
        final int index = (int) Math.floor((ly - BenchLayout.ROWS_TOP) / BenchLayout.RACK_ROW);
        if (ly < BenchLayout.ROWS_TOP || index < 0 || index >= ModuleType.values().length) return null;
        return ModuleType.values()[index];
    }

    /**
     * A stack's hit area runs from sx − 1 to sx + 16, the same 18 pixels as its drawn well. Clicks
     * elsewhere on the row pick the first filled stack, or stack 0 if none is filled.
     */
    private int stackAt(final ModuleType type, final double mx) {
        final double lx = mx - this.leftPos;
        for (int s = 0; s < type.maxStack; s++) {
            final int sx = BenchLayout.RACK_X + s * BenchLayout.STACK_STEP;
            if (lx >= sx - 1 && lx < sx + 17) return s;
        }
        // Anywhere else along the row: prefer a stack with something in it.
        for (int s = 0; s < type.maxStack; s++) {
            if (this.moduleAt(BenchSlots.index(type, s)).isPresent()) return s;
        }
        return 0;
    }

    // --- Paint ----------------------------------------------------------

    @Override
    public void extractContents(final GuiGraphicsExtractor g, final int mouseX,
                                final int mouseY, final float partialTick) {
        // Panel first, then the inherited pass with slots, items and widgets, then overlays, so
        // hover tooltips go out after everything else.
        this.drawPanel(g, mouseX, mouseY);
        super.extractContents(g, mouseX, mouseY, partialTick);
        this.drawOverlays(g, mouseX, mouseY);
    }

    private void drawPanel(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        // Three nested fills, each one pixel smaller, give a one-pixel edge, a one-pixel inner
        // line and the panel face.
        final int x = this.leftPos, y = this.topPos;

        // Border, frame and background.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, ArcadeColours.EDGE);
        g.fill(x, y, x + W, y + H, ArcadeColours.INNER);
        g.fill(x + 1, y + 1, x + W - 1, y + H - 1, ArcadeColours.PANEL);

        g.text(this.font, Component.translatable("container.neroarcade.game_bench"),
            x + PAD, y + 6, ArcadeColours.TITLE, false);
        final Component tray = this.trayLine();
        // The tray line is right-aligned, ending PAD pixels from the panel's right edge whatever
        // its length.
        g.text(this.font, tray, x + W - PAD - this.font.width(tray), y + 6, ArcadeColours.SUBTLE, false);
        g.text(this.font, Component.translatable("neroarcade.bench.subtitle"),
            x + PAD, y + 17, ArcadeColours.SUBTLE, false);

        // The rack, preview and parameter sections.
        section(g, x + RACK_L, y + 26, x + RACK_R, y + BUTTONS_Y - 4,
            Component.translatable("neroarcade.bench.rack"));
        section(g, x + COL_L, y + 26, x + COL_R, y + PARAMS_TOP - 4,
            Component.translatable("neroarcade.bench.preview"));
        section(g, x + COL_L, y + PARAMS_TOP, x + COL_R, y + PARAMS_BOTTOM,
            this.paramsCaption());

        this.drawRows(g, mouseX, mouseY);
        this.drawPreview(g);
        this.drawParams(g);

        // Slot wells; ghosts are dashed.
        for (final Slot slot : this.menu.slots) {
            if (!slot.isActive()) continue;
            final int sx = x + slot.x - 1, sy = y + slot.y - 1;
            g.fill(sx, sy, sx + 18, sy + 18, ArcadeColours.BUTTON_EDGE);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, ArcadeColours.SLOT_FRAME);
            final int index = slot.index;
            // Ghost slots get a dashed outline over the well; an empty chip well of a row type
            // that stacks gets a "+"; anything else is left plain.
            if (BenchSlots.isChipSlot(index) && this.menu.isGhost(index)) {
                dashed(g, sx, sy, 18, -19641);
            } else if (BenchSlots.isChipSlot(index) && !slot.hasItem()
                    && BenchSlots.typeAt(index).stacks()) {
                // An empty well of a type that stacks.
                g.centeredText(this.font, "+", sx + 9, sy + 5, -10853773);
            }
        }

        // The cartridge tray's label and hint.
        g.text(this.font, Component.translatable("neroarcade.bench.tray"),
            x + BenchLayout.TRAY_X - 1, y + BenchLayout.TRAY_Y - 11, ArcadeColours.SUBTLE, false);
        // The tray hint starts 20 pixels right of the tray and wraps to at most three lines,
        // stopping 4 pixels short of the column's right edge.
        final int hintX = x + BenchLayout.TRAY_X + 20;
        drawWrapped(g, Component.translatable("neroarcade.bench.tray_hint"),
            hintX, y + BenchLayout.TRAY_Y - 1, x + COL_R - 4 - hintX, 3, ArcadeColours.SUBTLE);

        // The title field's label.
        g.text(this.font, Component.translatable("neroarcade.bench.title_label"),
            x + 338, y + 41, ArcadeColours.SUBTLE, false);

        // Credit is always off; hovering it explains why (see drawOverlays).
        g.text(this.font, Component.translatable("neroarcade.bench.credit_off"),
            x + PAD, y + TROUGH_TOP - 12, ArcadeColours.SUBTLE, false);

        // The status line; hovering shows the full text when it is cut.
        final int ty = y + TROUGH_TOP;
        // The status trough runs the rack's width from TROUGH_TOP to the panel bottom, with a
        // one-pixel line along its top.
        g.fill(x + 1, ty, x + RACK_R, y + H - 1, ArcadeColours.TROUGH);
        g.fill(x + 1, ty, x + RACK_R, ty + 1, -14009779);
        final Component status = this.statusLine();
        final int colour = this.statusColour();
        g.fill(x + PAD, ty + 5, x + PAD + 4, ty + 9, colour);
        // The status text is cut at 236 pixels, and explain only shows its tooltip for text wider
        // than 248 − 12 = 236, so the tooltip appears exactly when the line was cut.
        fitted(g, status, x + PAD + 8, ty + 3, 236, colour);
        explain(g, x + PAD, ty + 1, 248, 13,
            status, mouseX, mouseY);
    }

    /** The test-play keys, read out of the player's own controls. */
    private static Component[] testKeyNames() {
        // Order matters: up, left, down, right, A become arguments 0 to 4 of the translations that
        // use them.
        return new Component[]{
            ArcadeKeys.UP.getTranslatedKeyMessage(),
            ArcadeKeys.LEFT.getTranslatedKeyMessage(),
            ArcadeKeys.DOWN.getTranslatedKeyMessage(),
            ArcadeKeys.RIGHT.getTranslatedKeyMessage(),
            ArcadeKeys.BUTTON_A.getTranslatedKeyMessage()};
    }

    /**
     * Names the tray item by its hover name, or says the tray is empty.
     */
    private Component trayLine() {
        final ItemStack tray = this.menu.container().getItem(BenchSlots.TRAY);
        if (tray.isEmpty()) {
            return Component.translatable("neroarcade.bench.tray_empty");
        }
        return Component.translatable("neroarcade.bench.tray_holds", tray.getHoverName());
    }

    /**
     * Builds the section caption from the parameters label, the selected row's name and, when the
     * slot holds a chip, that chip's name.
     */
    private Component paramsCaption() {
        final int rack = BenchSlots.index(this.selected, this.selectedStack);
        final Optional<ArcadeModule> module = rack < 0 ? Optional.empty() : this.moduleAt(rack);
        final MutableComponent caption = Component.translatable("neroarcade.bench.parameters")
            .append(" — ").append(Component.translatable(this.selected.langKey()));
        module.ifPresent(m -> caption.append(": ").append(Component.translatable(m.langKey())));
        return caption;
    }

    private void drawRows(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        final var s = this.state();
        // With no state there are no warnings, so every row shows its effect line.
        final List<BenchWarning> warnings = s == null ? List.of() : s.warnings();

        for (final ModuleType type : ModuleType.values()) {
            final int rowTop = this.topPos + BenchLayout.rowTop(type.ordinal());
            final int x = this.leftPos + RACK_L + 2;

            // Highlight the selected row.
            if (type == this.selected) {
                g.fill(this.leftPos + RACK_L + 1, rowTop,
                    this.leftPos + RACK_R - 1,
                    rowTop + BenchLayout.RACK_ROW, ArcadeColours.SELECTED_ROW);
            }
            // The type's glyph and name.
            final int gx = x + 1, gy = rowTop + 3;
            g.fill(gx, gy, gx + 12, gy + 12, -16052454);
            final int colour = ArcadeColours.opaque(type.colour);
            SlotGlyph.draw(g, gx + 1, gy + 1, type, colour,
                2);

            fitted(g, Component.translatable(type.langKey()), x + 16, rowTop + 5, 60, colour);

            // What it does, or what it defaults to when empty.
            final int textX = this.leftPos + BenchLayout.RACK_X + type.maxStack * BenchLayout.STACK_STEP + 3;
            final boolean ghost = this.clearButtons[type.ordinal()] != null
                && this.clearButtons[type.ordinal()].visible;
            // With the ✕ showing, text stops 18 pixels short of RACK_R to clear the 12-pixel
            // button at RACK_R − 14; otherwise it stops RACK_L (4) short.
            final int textRight = this.leftPos + RACK_R - (ghost ? 18 : RACK_L);

            // A warning about this row replaces its effect line.
            BenchWarning warning = null;
            // Only the first warning for a row is shown on it.
            for (final BenchWarning w : warnings) {
                if (BenchModel.rowOf(w) == type) { warning = w; break; }
            }
            final Component line;
            final int lineColour;
            if (warning != null) {
                line = Component.literal("▲ ").append(Component.translatable(warning.langKey()));
                lineColour = ArcadeColours.SUBTLE;
            } else {
                line = this.effectLine(type);
                lineColour = this.filled(type) ? -1512204 : ArcadeColours.SUBTLE;
            }
            fitted(g, line, textX, rowTop + 5, textRight - textX,
                lineColour);

            // Hovering the row names it and explains what it is for.
            if (mouseX >= this.leftPos + RACK_L && mouseX < textRight
                    && mouseY >= rowTop && mouseY < rowTop + BenchLayout.RACK_ROW
                    && this.hoveredSlot == null) {
                final List<Component> tip = new ArrayList<>();
                tip.add(Component.translatable(type.langKey())
                    .withStyle(style -> style.withColor(type.colour)));
                tip.add(Component.translatable(type.descLangKey()));
                tip.add(this.effectLine(type));
                // With exactly one chip in the row, add that chip's description.
                this.singleChip(type).ifPresent(m -> tip.add(
                    Component.translatable(m.descLangKey())));
                if (warning != null) tip.add(Component.translatable(warning.langKey()));
                if (ghost) tip.add(Component.translatable("neroarcade.bench.ghost"));
                tip.add(Component.translatable("neroarcade.bench.help.row"));
                this.tooltip(g, tip, mouseX, mouseY);
            }
        }
    }

    /**
     * The chip installed in `type`'s row, or empty if the row is empty or
     * holds more than one.
     */
    private Optional<ArcadeModule> singleChip(final ModuleType type) {
        // Scans every stack of the row; a second filled stack makes the answer empty.
        Optional<ArcadeModule> found = Optional.empty();
        for (int s = 0; s < type.maxStack; s++) {
            final Optional<ArcadeModule> here = this.moduleAt(BenchSlots.index(type, s));
            if (here.isPresent()) {
                // A second hit is ambiguous, so report nothing.
                if (found.isPresent()) return Optional.empty();
                found = here;
            }
        }
        return found;
    }

    /**
     * True as soon as any stack of the row holds a chip.
     */
    private boolean filled(final ModuleType type) {
        for (int s = 0; s < type.maxStack; s++) {
            if (this.moduleAt(BenchSlots.index(type, s)).isPresent()) return true;
        }
        return false;
    }

    /**
     * One chip gives its effect text with its stored props, or its defaults when propsAt finds
     * none; several give the first chip's name and how many others, so three chips yield the first
     * plus 2; none give the empty-row text, naming the default when the model has one.
     */
    private Component effectLine(final ModuleType type) {
        final List<ArcadeModule> chips = new ArrayList<>();
        for (int s = 0; s < type.maxStack; s++) {
            this.moduleAt(BenchSlots.index(type, s)).ifPresent(chips::add);
        }
        if (chips.size() == 1) {
            final ArcadeModule chip = chips.get(0);
            // Finds the stack holding the single chip, since propsAt needs its stack and not just
            // its row.
            int stack = 0;
            for (int s = 0; s < type.maxStack; s++) {
                if (this.moduleAt(BenchSlots.index(type, s)).isPresent()) { stack = s; break; }
            }
            final PropertyValues values = this.propsAt(type, stack);
            return Component.translatable(BenchModel.effectKey(chip),
                chip.effectArgs(values != null ? values : PropertyValues.defaults(chip)));
        }
        if (chips.size() > 1) {
            return Component.translatable("neroarcade.bench.row_more",
                Component.translatable(chips.get(0).langKey()), chips.size() - 1);
        }
        final Optional<String> defaultName = BenchModel.defaultName(type);
        return defaultName.isPresent()
            ? Component.translatable(BenchModel.emptyKey(type),
                Component.translatable(defaultName.get()))
            : Component.translatable(BenchModel.emptyKey(type));
    }

    private void drawPreview(final GuiGraphicsExtractor g) {
        final int px = this.leftPos + PREVIEW_X, py = this.topPos + PREVIEW_Y;
        // The 64×64 preview frame.
        g.fill(px - 1, py - 1, px + 64 + 1, py + 64 + 1, -12958632);
        // Until the texture has received a frame, a solid fill stands in for the preview.
        if (this.previewTexture.ready()) {
            g.blit(this.previewTexture.id(), px, py, px + 64,
                py + 64, 0f, 1f, 0f, 1f);
        } else {
            g.fill(px, py, px + 64, py + 64, -16447475);
        }

        final BlockPos pos = this.benchPos();
        final ClientMatch live = pos == null ? null : ClientMatches.get(pos);
        Component caption;
        int colour = ArcadeColours.SUBTLE;
        if (this.testing() && live != null) {
            final MatchState state = live.latest();
            // The player's seat, clamped into range.
            final int score = state == null ? 0 : state.score(
                Math.max(0, Math.min(state.seatCount() - 1, live.mySeat())));
            // The clock, two spaces in front, is shown only while the timer is above zero.
            final String clock = state != null && state.timerTicks() > 0
                ? "  " + ArcadeHud.clock(state.timerTicks()) : "";
            caption = Component.translatable("neroarcade.bench.testing_caption", score, clock);
            colour = ArcadeColours.CYAN_TEXT;
            // Before the match the keys take the line if they fit; after it, it says the match is over.
            final Component keys = this.countdownKeys();
            // During lobby or countdown the key names replace the caption if they fit its width;
            // otherwise, in the results phase, the caption says the match is over and names the A
            // key.
            if (keys != null && this.font.width(keys) <= captionWidth()) {
                caption = keys;
            } else if (live.busPhase() == BusPhase.RESULTS) {
                caption = Component.translatable("neroarcade.bench.testing_over",
                    ArcadeKeys.BUTTON_A.getTranslatedKeyMessage());
            }
        } else {
            caption = Component.translatable("neroarcade.bench.preview_caption");
        }
        fitted(g, caption, this.leftPos + PREVIEW_X, this.topPos + PREVIEW_Y + 64 + 3,
            captionWidth(), colour);
    }

    /** The caption column's width, shared by its lines so they agree. */
    private static int captionWidth() {
        return 166;
    }

    /** The key names to show while a test match is in its lobby or countdown, else null. */
    private @Nullable Component countdownKeys() {
        // Key names apply only while testing and only in the lobby or countdown phase, when the
        // player is still learning the controls.
        final BlockPos pos = this.benchPos();
        final ClientMatch live = pos == null ? null : ClientMatches.get(pos);
        if (this.testing() && live != null
            && (live.busPhase() == BusPhase.LOBBY || live.busPhase() == BusPhase.COUNTDOWN)) {
            return Component.translatable(
                "neroarcade.bench.testing_keys", (Object[]) testKeyNames());
        }
        return null;
    }

    private void drawParams(final GuiGraphicsExtractor g) {
        // The selected slot is looked up again from the rack on each draw, so the text follows the
        // rack even before the controls are rebuilt.
        final int rack = BenchSlots.index(this.selected, this.selectedStack);
        final Optional<ArcadeModule> module = rack < 0 ? Optional.empty() : this.moduleAt(rack);
        final int x = this.leftPos + COL_L + 6, y = this.topPos + PARAMS_TOP + 8;

        // An empty slot names its type and, if there is one, its default.
        if (module.isEmpty()) {
            // An empty slot gets wrapped text naming its type, adding the default's name when
            // BenchModel has one, in at most four lines.
            final Component empty = BenchModel.defaultName(this.selected).isPresent()
                ? Component.translatable("neroarcade.bench.params_empty_default",
                    Component.translatable(this.selected.langKey()),
                    Component.translatable(BenchModel.defaultName(this.selected).get()))
                : Component.translatable("neroarcade.bench.params_empty",
                    Component.translatable(this.selected.langKey()));
            drawWrapped(g, empty, x, y + 4, 162, 4, ArcadeColours.SUBTLE);
            return;
        }
        // A chip with no properties gets a note instead of controls.
        if (module.get().properties().isEmpty()) {
            drawWrapped(g, Component.translatable("neroarcade.bench.params_none"),
                x, y + 4, 162, 4, ArcadeColours.SUBTLE);
            return;
        }
        // Labels beside their controls; the controls are widgets over this.
        for (final PropControl control : this.propControls) {
            // Each label is drawn at its control's height and cut to the 56-pixel gap in front of
            // the control.
            fitted(g, control.getMessage(), x, control.getY() + 1, 56, -1512204);
        }
        // Counts properties without a control, so a chip with six properties and four controls
        // reads as 2 more.
        if (module.get().properties().size() > this.propControls.size()) {
            g.text(this.font, Component.translatable("neroarcade.bench.params_more",
                module.get().properties().size() - this.propControls.size()),
                x, this.topPos + PARAMS_BOTTOM - 10, ArcadeColours.SUBTLE, false);
        }
    }

    /**
     * Each tooltip here needs an empty cursor, so none shows while the player is carrying an item.
     */
    private void drawOverlays(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        if (this.hoveredSlot != null && BenchSlots.isChipSlot(this.hoveredSlot.index)
            && this.menu.isGhost(this.hoveredSlot.index) && this.menu.getCarried().isEmpty()) {
            this.tooltip(g, List.of(Component.translatable("neroarcade.bench.ghost_tip")), mouseX, mouseY);
        }
        if (this.hoveredSlot != null && this.hoveredSlot.index == BenchSlots.TRAY
            && !this.hoveredSlot.hasItem() && this.menu.getCarried().isEmpty()) {
            this.tooltip(g, List.of(Component.translatable("neroarcade.bench.tray_hint")), mouseX, mouseY);
        }
        // Empty rack slots explain what belongs in them.
        if (this.hoveredSlot != null && BenchSlots.isChipSlot(this.hoveredSlot.index)
                && !this.hoveredSlot.hasItem() && this.menu.getCarried().isEmpty()) {
            final ModuleType type = BenchSlots.typeAt(this.hoveredSlot.index);
            this.tooltip(g, List.of(Component.translatable("neroarcade.bench.slot_tip",
                Component.translatable(type.langKey()))), mouseX, mouseY);
        }
        // The credit label's hover box is its text width wide and 9 pixels high, matching where
        // drawPanel paints it.
        final int creditX = this.leftPos + PAD, creditY = this.topPos + TROUGH_TOP - 12;
        final int creditW = this.font.width(Component.translatable("neroarcade.bench.credit_off"));
        if (mouseX >= creditX && mouseX < creditX + creditW
                && mouseY >= creditY && mouseY < creditY + 9) {
            this.tooltip(g, List.of(Component.translatable("neroarcade.bench.credit_hint")), mouseX, mouseY);
        }
    }

    /**
     * Only the inventory title is drawn here, at the panel-relative position set in the
     * constructor; drawPanel paints the bench title itself.
     */
    protected void extractLabels(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        g.text(this.font, this.playerInventoryTitle, this.inventoryLabelX,
            this.inventoryLabelY, ArcadeColours.SUBTLE, false);
    }

    // --- Status ---------------------------------------------------------

    /** What the status line should say, most specific first. */
    private Component statusLine() {
        final var s = this.state();
        if (s == null) return Component.translatable("neroarcade.bench.status.waiting");

        // Countdown keys too wide for the preview caption take the status
        // line instead, unless another status is showing.
        final Component keys = this.countdownKeys();
        // Keys move here only when they are wider than the caption and the status line is empty or
        // only saying the test started, so real news is not hidden.
        if (keys != null && this.font.width(keys) > captionWidth() && (s.statusKey().isEmpty()
                || s.statusKey().equals("neroarcade.bench.status.test_started"))) {
            return keys;
        }
        if (!s.statusKey().isEmpty()) {
            return Component.translatable(s.statusKey(), s.statusArgs().toArray());
        }
        final var refused = ClientBenchState.refused();
        if (refused != null) {
            return Component.translatable(refused.langKey, refused.args.toArray());
        }
        for (final BenchWarning w : s.warnings()) {
            // Global warnings only; row ones are on their rows.
            if (BenchModel.rowOf(w) == null) return Component.translatable(w.langKey());
        }
        return Component.translatable("neroarcade.bench.status.hint");
    }

    /**
     * Status keys are coloured as success or failure; with no key, a refused build still shows as
     * a failure.
     */
    private int statusColour() {
        final var s = this.state();
        if (s == null) return ArcadeColours.SUBTLE;
        if (!s.statusKey().isEmpty()) {
            return BenchModel.isSuccess(s.statusKey()) ? ArcadeColours.OK_TEXT : ArcadeColours.DENY_TEXT;
        }
        return ClientBenchState.refused() != null ? ArcadeColours.DENY_TEXT : ArcadeColours.SUBTLE;
    }

    // --- Drawing primitives ---------------------------------------------

    private void section(final GuiGraphicsExtractor g, final int x0, final int y0,
                         final int x1, final int y1, final Component caption) {
        // Hollow frame; the caption bridges its top edge.
        g.outline(x0, y0, x1 - x0, y1 - y0, -14009779);
        final int w = Math.min(this.font.width(caption), x1 - x0 - 12);
        g.fill(x0 + 4, y0, x0 + 8 + w, y0 + 1, ArcadeColours.PANEL);
        fitted(g, caption, x0 + 6, y0 - 4, x1 - x0 - 12, ArcadeColours.SUBTLE);
    }

    /**
     * Draws 2-pixel dashes every 3 pixels on all four edges; for the 18-pixel wells, i runs 0, 3 …
     * 15, giving six dashes per edge.
     */
    private static void dashed(final GuiGraphicsExtractor g, final int x, final int y,
                               final int size, final int colour) {
        // Four edges of dashes instead of a fill.
        for (int i = 0; i < size; i += 3) {
            final int len = Math.min(2, size - i);
            g.fill(x + i, y, x + i + len, y + 1, colour);
            g.fill(x + i, y + size - 1, x + i + len, y + size, colour);
            g.fill(x, y + i, x + 1, y + i + len, colour);
            g.fill(x + size - 1, y + i, x + size, y + i + len, colour);
        }
    }

    /**
     * A width of zero or less draws nothing. Too-wide text is cut to width minus the ellipsis's
     * width, so with width 60 the text and the ellipsis together still fit in 60 pixels.
     */
    private void fitted(final GuiGraphicsExtractor g, final Component text, final int x,
                        final int y, final int width, final int colour) {
        if (width <= 0) return;
        if (this.font.width(text) <= width) {
            g.text(this.font, text, x, y, colour, false);
            return;
        }
        // Too wide: cut it and end with an ellipsis.
        final String ellipsis = "…";
        final FormattedText cut = this.font.substrByWidth(text, Math.max(0, width - this.font.width(ellipsis)));
        g.text(this.font, Language.getInstance().getVisualOrder(
            FormattedText.composite(cut, FormattedText.of(ellipsis))), x, y, colour, false);
    }

    private void drawWrapped(final GuiGraphicsExtractor g, final Component text, final int x,
                             final int y, final int width, final int maxLines, final int colour) {
        final List<FormattedCharSequence> lines = this.font.split(text, Math.max(8, width));
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.text(this.font, lines.get(i), x, y + i * 10, colour, false);
        }
    }

    /**
     * Outside the box nothing happens; inside, the tooltip appears only for text wider than the
     * box minus 12 pixels.
     */
    private void explain(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                         final int h, final Component text, final int mx, final int my) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return;
        if (this.font.width(text) > w - 12) this.tooltip(g, List.of(text), mx, my);
    }

    /**
     * Each entry is wrapped separately at TOOLTIP_WIDTH and all pieces are queued together, so one
     * entry can span several tooltip lines.
     */
    private void tooltip(final GuiGraphicsExtractor g, final List<Component> lines,
                         final int mx, final int my) {
        final List<FormattedCharSequence> out = new ArrayList<>();
        for (final Component line : lines) out.addAll(this.font.split(line, TOOLTIP_WIDTH));
        g.setTooltipForNextFrame(this.font, out, mx, my);
    }

    /** The deny sound, played from one place. */
    static final class ArcadeClientSound {
        private ArcadeClientSound() {}

        /**
         * Plays the deny sound as a UI sound; any RuntimeException from the sound system is
         * swallowed so the call that triggered it carries on.
         */
        static void deny() {
            try {
                Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
                    .forUI(ModSounds.CABINET_DENY.get(), 1.0F, 0.6F));
            } catch (final RuntimeException ignored) {
                // A stopped sound engine must not take the click with it.
            }
        }
    }
}
