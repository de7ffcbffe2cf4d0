package za.co.weldedor.neroarcade.bench;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.cabinet.DropReason;
import za.co.weldedor.neroarcade.game.CartridgeIds;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.item.StoredCartridge;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.network.BenchEditPayload;
import za.co.weldedor.neroarcade.progression.ArcadeMilestones;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModSounds;

/**
 * Validates and applies the Design Bench's rack edits. Every payload is resolved against the menu
 * the player actually has open and rate-limited; titles go through {@link TitleRules} and the text
 * filter, and a save runs {@link CreditResolver} and {@link CartridgeValidator} before the tray is
 * written.
 */
public final class BenchActions {
    /** Edits a player may send per second. */
    public static final int EDITS_PER_SECOND = 20;

    /** Per-player {@code [window start tick, count]}, in server ticks. */
    private static final Map<UUID, long[]> WINDOWS = new HashMap<>();

    private BenchActions() {
    }

    /**
     * Order matters: the menu check runs before the rate check, so a payload naming a bench the
     * player does not have open never spends any of their edit budget.
     */
    public static void handle(BenchEditPayload payload, ServerPlayer player) {
        // Against the menu actually open: a payload naming some other bench is ignored.
        if (!(player.containerMenu instanceof GameBenchMenu menu)
                || menu.bench() == null
                || !payload.bench().equals(menu.benchPos())) {
            return;
        }
        if (!withinRate(player.getUUID(), player.level().getGameTime())) {
            return;
        }
        GameBenchBlockEntity bench = menu.bench();
        // Every op runs inside this guard. A failure leaves the failed status on the bench rather
        // than reaching the packet handler.
        try {
            apply(bench, payload, player);
        } catch (RuntimeException e) {
            // A malformed edit fails the edit, never the server. The operator log carries the
            // class; the player sees a generic failure status.
            NeroArcadeCommon.LOGGER.warn("[NeroArcade] bench edit {} failed ({})",
                    payload.op(), e.getClass().getName());
            bench.setStatus("neroarcade.bench.status.failed");
        }
    }

    /** True when the player has budget left in the current one-second window. */
    public static boolean withinRate(UUID player, long gameTime) {
        // The first edit from a player opens a window at the current tick with a count of zero.
        long[] window = WINDOWS.computeIfAbsent(player, p -> new long[] {gameTime, 0});
        // A window lasts 20 ticks, one second at the normal tick rate. A tick earlier than the
        // window start also starts a fresh window. Example: a window opened at tick 100 accepts up
        // to 20 edits through tick 119, and tick 120 resets it.
        if (gameTime - window[0] >= 20 || gameTime < window[0]) {
            window[0] = gameTime;
            window[1] = 0;
        }
        // A refused edit does not add to the count, so a flood of edits cannot push the reset
        // later.
        if (window[1] >= EDITS_PER_SECOND) {
            return false;
        }
        window[1]++;
        return true;
    }

    /** Drop a player's window. */
    public static void forget(UUID player) {
        WINDOWS.remove(player);
    }

    /**
     * True from the first rate check for this player until forget or clear removes the window.
     */
    public static boolean holdsWindow(UUID player) {
        return WINDOWS.containsKey(player);
    }

    public static void clear() {
        WINDOWS.clear();
    }

    private static void apply(GameBenchBlockEntity bench, BenchEditPayload payload, ServerPlayer player) {
        switch (payload.op()) {
            case SET_PROP -> setProp(bench, payload);
            case SET_TITLE -> setTitle(bench, payload.title(), player);
            case SAVE -> save(bench, player);
            case LOAD -> load(bench, player);
            case TEST_PLAY -> bench.startTest(player);
            case STOP_TEST -> bench.stopTest(DropReason.ESC);
            case CLEAR_SLOT -> {
                int index = rackIndex(payload);
                if (index >= 0 && bench.clearGhost(index)) {
                    bench.setStatus("");
                }
            }
            // Unknown ops are ignored without a status change.
            default -> {
            }
        }
    }

    /** The dense rack index for a (type-ordinal, stack) pair, or {@code -1} when out of range. */
    private static int rackIndex(BenchEditPayload payload) {
        // The slot field is a ModuleType ordinal. Checking it first keeps values()[slot] from
        // throwing. The stack index is passed on unchecked here.
        if (payload.slot() < 0 || payload.slot() >= ModuleType.values().length) {
            return -1;
        }
        return BenchSlots.index(ModuleType.values()[payload.slot()], payload.stackIndex());
    }

    private static void setProp(GameBenchBlockEntity bench, BenchEditPayload payload) {
        int index = rackIndex(payload);
        if (index < 0) {
            return;
        }
        if (bench.draft().setProp(index, payload.propKey(), payload.intValue(), payload.boolValue())) {
            bench.setStatus("");   // an accepted edit clears any stale refusal
        }
    }

    private static void setTitle(GameBenchBlockEntity bench, String raw, ServerPlayer player) {
        Optional<String> cleaned = TitleRules.clean(raw);
        if (cleaned.isEmpty()) {
            bench.setStatus("neroarcade.bench.status.title_invalid", Integer.toString(TitleRules.MAX_LENGTH));
            return;
        }
        String title = cleaned.get();
        MinecraftServer server = player.level().getServer();
        // The title checked by the filter is the cleaned one captured now. The draft only takes it
        // once the filter has rated it.
        whenFiltered(player.getTextFilter().processStreamMessage(title), server, filtered -> {
            // The bench may have been removed while the filter was rating the string.
            if (bench.isRemoved()) {
                return;
            }
            if (filtered.isFiltered()) {
                bench.setStatus("neroarcade.bench.status.title_blocked");
            } else {
                bench.draft().setTitle(title);
                bench.setStatus("");
            }
        });
    }

    /** Applies filter text right away when it has already completed normally, otherwise once it
     *  completes, on the given executor. */
    public static void whenFiltered(CompletableFuture<FilteredText> future,
            Executor server, Consumer<FilteredText> apply) {
        // A future that has already finished is applied on the calling thread. Any other future
        // goes to thenAcceptAsync. If that future then completes exceptionally, apply is never
        // called, so the title and status stay as they were.
        if (future.isDone() && !future.isCompletedExceptionally()) {
            apply.accept(future.join());
        } else {
            future.thenAcceptAsync(apply, server);
        }
    }

    /** SAVE: writes the draft onto a blank or an existing cartridge in the tray. */
    private static void save(GameBenchBlockEntity bench, ServerPlayer player) {
        // A running test blocks saving. Save and load both return the testing status.
        if (bench.matchHost() != null) {
            bench.setStatus("neroarcade.bench.status.testing");
            return;
        }
        ServerLevel level = (ServerLevel) bench.getLevel();
        ItemStack tray = bench.inventory().getItem(BenchSlots.TRAY);
        boolean blank = tray.is(ModItems.BLANK_CARTRIDGE.get());
        boolean written = tray.is(ModItems.CARTRIDGE.get());
        if (!blank && !written) {
            bench.setStatus("neroarcade.bench.status.need_blank");
            return;
        }
        // A written cartridge whose stored data cannot be read gets the same status as an empty
        // tray.
        StoredCartridge current = written ? CartridgeItem.storedOf(tray) : null;
        if (written && current == null) {
            bench.setStatus("neroarcade.bench.status.need_blank");
            return;
        }
        // A blank tray has no id, so planSave takes the new-cartridge path and mints one.
        Optional<String> trayId = current == null ? Optional.empty() : Optional.of(current.rawId());
        GameDef saved;
        try {
            Optional<String> credit = CreditResolver.current()
                    .creditFor(level.getServer(), player.getUUID(), player.getGameProfile().name());
            // The id supplier draws from the level random, and planSave calls it only for a new
            // cartridge. The creation time is stored in whole epoch seconds.
            SavePlan plan = bench.draft().planSave(player.getUUID(), trayId,
                    () -> CartridgeIds.mint(level.getRandom()),
                    System.currentTimeMillis() / 1000L, credit);
            if (plan.refused()) {
                bench.setStatus(plan.kind().statusKey());
                return;
            }
            // An in-place save is refused when the tray cartridge's own bytes name another author,
            // whatever the draft's metadata says.
            if (plan.kind() == SavePlan.Kind.IN_PLACE && current != null
                    && current.tryDecode().flatMap(GameDef::authorUuid)
                        .filter(a -> !a.equals(player.getUUID())).isPresent()) {
                bench.setStatus(SavePlan.Kind.REFUSED_NOT_YOURS.statusKey());
                return;
            }
            // A plan that is not refused always carries a game, since both non-refused returns in
            // planSave build one.
            saved = plan.def().orElseThrow();
            // Validate and encode-check before the tray is touched.
            CartridgeValidator.validate(saved);
            // The encoded result is thrown away. This call only matters for the ValidationError it
            // may throw.
            StoredCartridge.of(saved);
        } catch (ValidationError refused) {
            // planSave throws BAD_TITLE for a blank title. The player is shown the need-title
            // status instead of the validator's own key.
            bench.setStatus(refused.code == ValidationError.Code.BAD_TITLE
                    ? "neroarcade.bench.status.need_title" : refused.langKey,
                    refused.args.toArray(String[]::new));
            return;
        }
        try {
            if (blank) {
                bench.inventory().setItem(BenchSlots.TRAY, CartridgeItem.create(saved));
            } else {
                // A written cartridge is rewritten on a copy, so a throw from write leaves the
                // stack in the tray untouched.
                ItemStack rewritten = tray.copy();
                CartridgeItem.write(rewritten, saved);
                bench.inventory().setItem(BenchSlots.TRAY, rewritten);
            }
        } catch (ValidationError refused) {
            bench.setStatus(refused.langKey, refused.args.toArray(String[]::new));
            return;
        }
        // Adopting only after the tray is written keeps the draft's id equal to the tray's. The
        // next save then runs in place: a new cartridge at revision 1 re-saves as revision 2.
        bench.draft().adopt(saved);
        ArcadeMilestones.firstCartridge(level.getServer(), player.getUUID());
        level.playSound(null, bench.getBlockPos(), ModSounds.BENCH_SAVE.get(), SoundSource.BLOCKS, 0.8F, 1.0F);
        bench.setStatus("neroarcade.bench.status.saved", Integer.toString(saved.revision()));
    }

    private static void load(GameBenchBlockEntity bench, ServerPlayer player) {
        if (bench.matchHost() != null) {
            bench.setStatus("neroarcade.bench.status.testing");
            return;
        }
        StoredCartridge stored = CartridgeItem.storedOf(bench.inventory().getItem(BenchSlots.TRAY));
        if (stored == null) {
            bench.setStatus("neroarcade.bench.status.need_cartridge");
            return;
        }
        // A decode failure comes back as the error half of the result, never as a throw.
        BenchDraft.Load result = BenchDraft.load(stored);
        if (result.error().isPresent()) {
            ValidationError error = result.error().get();
            bench.setStatus(error.langKey, error.args.toArray(String[]::new));
            return;
        }
        bench.materialise(result.draft().orElseThrow(), player);
        bench.setStatus("neroarcade.bench.status.loaded");
    }
}
