package za.co.weldedor.neroarcade.bench;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.cabinet.AwakeCabinets;
import za.co.weldedor.neroarcade.cabinet.BoardWriter;
import za.co.weldedor.neroarcade.cabinet.DropReason;
import za.co.weldedor.neroarcade.cabinet.LevelHostEnv;
import za.co.weldedor.neroarcade.cabinet.MatchHost;
import za.co.weldedor.neroarcade.cabinet.Seat;
import za.co.weldedor.neroarcade.cabinet.SeatHolder;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.compat.PlayerMessages;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.ItemGiving;
import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.module.BenchWarning;
import za.co.weldedor.neroarcade.module.BenchWarnings;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.network.BenchStatePayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.runtime.MatchResult;

/**
 * The game-bench's persistent half. Owns the rack/tray {@link SimpleContainer}, the live
 * {@link BenchDraft}, the ghost mask and the running play test, if any.
 *
 * <p>The screen mirrors {@link BenchStatePayload} untouched: the warnings and status it shows are
 * computed here.
 */
public class GameBenchBlockEntity extends BlockEntity implements MenuProvider, SeatHolder, LoadedBenches.AuthorHolder {

    private static final String KEY_DRAFT = "draft";
    private static final String KEY_GHOSTS = "ghosts";

    /** Chips + tray. Slots carry real items; ghosts are the set bits of {@link #ghostMask}. */
    private final SimpleContainer inventory = new SimpleContainer(BenchSlots.SIZE) {
        @Override
        public void setChanged() {
            super.setChanged();
            onInventoryChanged();
        }
    };

    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Menu data sync carries 16-bit values; the 14-bit ghost mask fits.
                case GameBenchMenu.DATA_TESTING -> testHost != null ? 1 : 0;
                case GameBenchMenu.DATA_GHOST_MASK -> ghostMask;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // read-only, server to client
        }

        @Override
        public int getCount() {
            return GameBenchMenu.DATA_COUNT;
        }
    };

    private final BenchDraft draft = new BenchDraft();

    /** Bit per chip slot: set where the slot holds a ghost chip rather than a real one. */
    private int ghostMask;

    /** Guard for {@link #onInventoryChanged()} while the bench rewrites its own rack. */
    private boolean muted;

    // --- outbound state -------------------------------------------------------------------------

    private boolean dirty = true;

    private String statusKey = "";
    private List<String> statusArgs = List.of();

    // --- block-entity face ----------------------------------------------------------------------

    // NBT keys for the hologram data sent to clients.
    private static final String KEY_RACK = "holo_rack";
    private static final String KEY_PREVIEW = "holo_preview";

    /** Fingerprint of the last hologram data sent; starts at a value meant to force the first send. */
    private long sentHolo = Long.MIN_VALUE;

    private int clientRackMask;

    /** Client copy of the draft preview, for rendering. */
    @Nullable
    private GameDef clientPreview;

    // --- seat -----------------------------------------------------------------------------------

    /**
     * The match host, present only while "Test" is running. Not persisted: a block-entity reload
     * stops the play test.
     */
    @Nullable
    private MatchHost testHost;

    @Nullable
    private Seat testSeat;

    /** Count of rejected inputs. */
    private int rejectedInputs;

    /** Whether this bench is registered with {@link LoadedBenches}. */
    private boolean tracked;

    public GameBenchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GAME_BENCH.get(), pos, state);
    }

    public SimpleContainer inventory() {
        return inventory;
    }

    public ContainerData dataAccess() {
        return dataAccess;
    }

    public BenchDraft draft() {
        return draft;
    }

    public int ghostMask() {
        return ghostMask;
    }

    // --- overlay rules --------------------------------------------------------------------------

    @Override
    public void countRejectedInput() {
        rejectedInputs++;
    }

    public int rejectedInputs() {
        return rejectedInputs;
    }

    /**
     * Keeps the ghost mask and the draft in step with the container, however an item got in or
     * out.
     */
    private void onInventoryChanged() {
        if (muted) {
            return;
        }
        // A ghost never outlives an empty slot.
        int occupied = 0;
        for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
            if (!inventory.getItem(i).isEmpty()) {
                // Only chip slots set bits; the tray never counts as occupied here.
                occupied |= 1 << i;
            }
        }
        // For example, ghosts 0b110 with only slots 0 and 1 filled gives occupied 0b011 and ghosts
        // 0b010.
        ghostMask &= occupied;
        draft.syncChips(chipIds());
        markDirty();
    }

    /** The chip id per rack slot, or {@code null} where the slot is empty; the tray is excluded. */
    Identifier[] chipIds() {
        Identifier[] ids = new Identifier[BenchSlots.CHIP_SLOTS];
        for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
            ids[i] = ModuleChips.idOf(inventory.getItem(i)).orElse(null);
        }
        return ids;
    }

    /**
     * Loads {@code loaded} into the rack: every real chip currently fitted goes to
     * {@code player}'s inventory, the loaded chips are placed as ghosts, and the draft is copied.
     */
    void materialise(BenchDraft loaded, Player player) {
        // Muted so each setItem in the loop does not run onInventoryChanged, which would trim
        // ghostMask to a half-filled rack and sync the draft mid-loop.
        muted = true;
        try {
            int ghosts = 0;
            for (int i = 0; i < BenchSlots.CHIP_SLOTS; i++) {
                ItemStack current = inventory.getItem(i);
                boolean ghost = (ghostMask & (1 << i)) != 0;
                // Only real chips go back to the player; a ghost was never owned, so it is simply
                // overwritten.
                if (!current.isEmpty() && !ghost) {
                    ItemGiving.give(player, current);
                }
                Identifier id = loaded.chipAt(i);
                ItemStack chip = id == null
                        ? ItemStack.EMPTY
                        : ModuleRegistry.get(id).map(ModuleChips::stackFor).orElse(ItemStack.EMPTY);
                inventory.setItem(i, chip);
                if (!chip.isEmpty()) {
                    ghosts |= 1 << i;
                }
            }
            ghostMask = ghosts;
            draft.copyFrom(loaded);
        } finally {
            muted = false;
        }
        markDirty();
    }

    /** Removes a ghost chip without dropping anything and leaves an empty slot. */
    boolean clearGhost(int slot) {
        if (!BenchSlots.isChipSlot(slot) || (ghostMask & (1 << slot)) == 0) {
            return false;
        }
        // The bit is cleared before setItem, so the onInventoryChanged it triggers already sees a
        // plain empty slot, drops the chip from the draft and marks the bench dirty.
        ghostMask &= ~(1 << slot);
        inventory.setItem(slot, ItemStack.EMPTY);
        return true;
    }

    void setStatus(String key, String... args) {
        // A null key is stored as empty, and empty means no status, which lets the validator's
        // refusal show in statePayload.
        statusKey = key == null ? "" : key;
        // args must not contain null, because List.of rejects null elements.
        statusArgs = List.of(args);
        markDirty();
    }

    void markDirty() {
        // setChanged also flags the block entity so the chunk gets saved.
        dirty = true;
        setChanged();
    }

    // --- wire -----------------------------------------------------------------------------------

    /** Builds the resync frame: preview recomputed here, so the screen stays a dumb mirror. */
    public BenchStatePayload statePayload() {
        GameDef preview = draft.preview();
        List<BenchWarning> warnings = List.of();
        String key = statusKey;
        List<String> args = statusArgs;
        try {
            warnings = BenchWarnings.evaluate(CartridgeValidator.validate(preview));
        } catch (ValidationError refused) {
            // An invalid draft reports its refusal unless a status is already set.
            if (key.isEmpty()) {
                key = refused.langKey;
                args = refused.args;
            }
        }
        ItemStack tray = inventory.getItem(BenchSlots.TRAY);
        // Saving needs a blank or a written cartridge in the tray.
        boolean canSave =
                tray.is(ModItems.BLANK_CARTRIDGE.get()) || tray.is(ModItems.CARTRIDGE.get());
        return new BenchStatePayload(worldPosition, preview, warnings, ghostMask, key, args, testHost != null, canSave);
    }

    /** Pushes fresh state to every player with this bench's menu open (server side). */
    void sendState(ServerLevel serverLevel) {
        // The frame is built at most once per send and not at all when no one has this bench's
        // menu open.
        BenchStatePayload payload = null;
        for (ServerPlayer player : serverLevel.players()) {
            if (player.containerMenu instanceof GameBenchMenu menu && menu.bench() == this) {
                if (payload == null) {
                    payload = statePayload();
                }
                Services.NETWORK.sendToPlayer(player, payload);
            }
        }
    }

    // --- tick -----------------------------------------------------------------------------------

    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Registers on the first server tick; setRemoved clears the flag, so a re-added bench
        // registers again.
        if (!tracked) {
            tracked = true;
            LoadedBenches.add(this);
        }

        if (dirty) {
            // Cleared before sending, so a markDirty raised while building the frame schedules
            // another send.
            dirty = false;
            sendState(serverLevel);
        }

        // Throttled to every 10 ticks, so the block state, the hologram and range checks can lag
        // by up to 10 ticks.
        if (serverLevel.getGameTime() % 10L == 0L) {
            mirrorBlockState(serverLevel);
            validateSeat(serverLevel);
        }

        // Takes a local copy because a fault, or the host itself, can null testHost during the
        // tick.
        MatchHost host = testHost;
        if (host != null) {
            try {
                host.tick();
            } catch (RuntimeException e) {
                host.escapedFault(e);
                stopTest(DropReason.FAULT);
            }
        }
    }

    /** EDITING = menu open or testing; CARTRIDGE = tray filled. */
    private void mirrorBlockState(ServerLevel serverLevel) {
        BlockState state = getBlockState();
        // A state without EDITING skips the whole mirror, including the hologram resend below.
        if (!state.hasProperty(ArcadeBlockProperties.EDITING)) {
            return;
        }
        boolean editing = false;
        for (ServerPlayer player : serverLevel.players()) {
            if (player.containerMenu instanceof GameBenchMenu menu && menu.bench() == this) {
                editing = true;
                break;
            }
        }
        BlockState wanted = state.setValue(ArcadeBlockProperties.EDITING, editing || testHost != null)
                .setValue(ArcadeBlockProperties.CARTRIDGE, !inventory.getItem(BenchSlots.TRAY).isEmpty());
        // Block states are shared instances, so a reference check is enough to see whether
        // setValue changed anything.
        if (wanted != state) {
            serverLevel.setBlock(worldPosition, wanted, Block.UPDATE_CLIENTS);
        }

        // Resend the block entity when the rack or the preview changed.
        long holo = ((long) rackMask() << 32) ^ draft.preview().hashCode();
        if (holo != sentHolo) {
            sentHolo = holo;
            serverLevel.sendBlockUpdated(worldPosition, wanted, wanted, Block.UPDATE_CLIENTS);
        }
    }

    private int rackMask() {
        return BenchSlots.rackMask(slot -> !inventory.getItem(slot).isEmpty());
    }

    /** The rack mask last received from the server. */
    public int clientRackMask() {
        return clientRackMask;
    }

    /** The draft preview last received from the server, if any. */
    @Nullable
    public GameDef clientPreview() {
        return clientPreview;
    }

    // --- blockgetter meta -----------------------------------------------------------------------

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries only the hologram data, not the inventory. If encoding fails, the
        // preview key is left out and the client preview becomes null.
        CompoundTag tag = new CompoundTag();
        tag.putInt(KEY_RACK, rackMask());
        GameDef.CODEC
                .encodeStart(NbtOps.INSTANCE, draft.preview())
                .result()
                .ifPresent(t -> tag.put(KEY_PREVIEW, t));
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // The test ends before the items spill, so no seat or awake slot outlives the block.
        dropSeat(DropReason.BROKEN);
        if (level != null) {
            // Every held item spills — tray cartridge, blanks, real chips; GHOSTS vanish.
            for (int i = 0; i < BenchSlots.SIZE; i++) {
                boolean ghost = BenchSlots.isChipSlot(i) && (ghostMask & (1 << i)) != 0;
                ItemStack stack = inventory.getItem(i);
                if (!ghost && !stack.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
                }
            }
            // Muted so clearing a block being removed does not resync the draft or mark it dirty.
            muted = true;
            inventory.clearContent();
            muted = false;
        }
    }

    // --- menu -----------------------------------------------------------------------------------

    void onMenuClosed(Player player) {
        // Closing the menu ends the closer's own play test.
        if (level != null
                && !level.isClientSide()
                && Seat.heldBy(testSeat, player.getUUID())) {
            stopTest(DropReason.ESC);
        }
        // Marked dirty so the EDITING mirror and the remaining viewers catch up.
        markDirty();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.neroarcade.game_bench");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        markDirty();
        // Marked dirty so the new viewer gets a full frame on the next tick.
        return new GameBenchMenu(containerId, playerInventory, this);
    }

    // --- telemetry / removal --------------------------------------------------------------------

    @Override
    @Nullable
    public MatchHost matchHost() {
        return testHost;
    }

    @Override
    @Nullable
    public Seat heldSeat() {
        return testSeat;
    }

    void startTest(ServerPlayer player) {
        // This cast assumes it is called on the server.
        ServerLevel serverLevel = (ServerLevel) level;
        if (testHost != null) {
            setStatus("neroarcade.bench.status.testing");
            return;
        }

        // The draft goes through the real validator, warnings or not.
        ResolvedGame game;
        try {
            game = CartridgeValidator.validate(draft.preview());
        } catch (ValidationError refused) {
            setStatus(refused.langKey, refused.args.toArray(String[]::new));
            return;
        }

        SeatRegistry.SeatKey key = seatKey(serverLevel);
        // The seat is claimed before asking for an awake slot; a player already seated at another
        // seat key is refused here.
        if (!SeatRegistry.SERVER.claim(player.getUUID(), key)) {
            setStatus("neroarcade.bench.status.seated_elsewhere");
            return;
        }
        if (AwakeCabinets.SERVER.request(this) == AwakeCabinets.Grant.QUEUED) {
            // No awake slot free: withdraw the request and undo the seat claim.
            AwakeCabinets.SERVER.release(this);
            SeatRegistry.SERVER.release(player.getUUID(), key);
            setStatus("neroarcade.bench.status.busy");
            return;
        }

        LevelHostEnv env = new LevelHostEnv(serverLevel, worldPosition, () -> true);
        MatchHost host = MatchHost.solo(env, worldPosition, game, BoardWriter.NONE);
        Seat seat = new Seat(0, player.getUUID(), serverLevel.getGameTime());
        // The fields are set before bind so that the failure path's stopTest unbinds and ends this
        // host and also frees the seat claim and the awake slot.
        testHost = host;
        testSeat = seat;

        if (!host.bind(0, seat)) {
            // Refused at admission: undo the claim, stay editing.
            stopTest(DropReason.ESC);
            setStatus("neroarcade.bench.status.busy");
            return;
        }
        setStatus("neroarcade.bench.status.test_started");
    }

    void stopTest(DropReason why) {
        dropSeat(why);
    }

    /** Ends the test host and releases the seat, telling the player why unless they pressed escape. */
    @Override
    public void dropSeat(DropReason why) {
        // The fields are cleared before anything else, so a dropSeat re-entered from unbind or end
        // finds no host and does nothing twice.
        MatchHost host = testHost;
        Seat seat = testSeat;
        testHost = null;
        testSeat = null;
        if (host != null) {
            if (seat != null) {
                host.unbind(seat.seat, why);
            }
            host.end(MatchResult.Outcome.ABANDONED);
        }
        AwakeCabinets.SERVER.release(this);
        if (seat != null && level instanceof ServerLevel serverLevel) {
            SeatRegistry.SERVER.release(seat.playerUuid, seatKey(serverLevel));
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(seat.playerUuid);
            // ESC needs no explanation; every other drop says why the test stopped.
            if (player != null && why != DropReason.ESC) {
                PlayerMessages.overlay(player, Component.translatable(why.langKey()));
            }
        }
        // Marked dirty only when a test was actually running.
        if (host != null) {
            markDirty();
        }
    }

    private void validateSeat(ServerLevel serverLevel) {
        Seat seat = testSeat;
        if (seat == null) {
            return;
        }
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(seat.playerUuid);
        if (player == null) {
            dropSeat(DropReason.LOGOUT);
            return;
        }
        // Floored at 8 blocks so a small configured range cannot strand an open session.
        double range = Math.max(NeroArcadeConfig.SEAT_RANGE.get(), 8.0D);
        // Being in another dimension also drops the seat. Squared distances are compared; with
        // range 8 the limit is 64.
        if (player.level() != serverLevel
                || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(worldPosition)) > range * range) {
            dropSeat(DropReason.RANGE);
        }
    }

    public SeatRegistry.SeatKey seatKey(ServerLevel serverLevel) {
        // The dimension is part of the key, so the same position in two dimensions gives two
        // seats.
        return new SeatRegistry.SeatKey(serverLevel.dimension().identifier().toString(), worldPosition.asLong());
    }

    @Override
    public void setRemoved() {
        // Unlike dropSeat, this neither ends the host nor messages the player; it only frees the
        // seat claim, the awake slot and the tracking entry.
        if (testSeat != null && level instanceof ServerLevel serverLevel) {
            SeatRegistry.SERVER.release(testSeat.playerUuid, seatKey(serverLevel));
        }
        testSeat = null;
        testHost = null;
        AwakeCabinets.SERVER.release(this);
        LoadedBenches.remove(this);
        tracked = false;
        super.setRemoved();
    }

    // --- persistence ----------------------------------------------------------------------------

    /** Erases {@code user} as author from the draft; returns whether anything changed. */
    @Override
    public boolean eraseAuthor(UUID user) {
        // Marked dirty only when something changed, so untouched benches are neither resent nor
        // resaved.
        if (!draft.eraseAuthor(user)) {
            return false;
        }
        markDirty();
        return true;
    }

    @Override
    public boolean holdsAuthor(UUID user) {
        return draft.holdsAuthor(user);
    }

    @Override
    public boolean stripCredit(UUID gone) {
        if (!draft.stripCredit(gone)) {
            return false;
        }
        markDirty();
        return true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory.getItems());
        output.store(KEY_DRAFT, BenchDraft.CODEC, draft);
        // The ghost mask is saved with the items, so ghosts stay ghosts after a reload and still
        // vanish when the block is broken.
        output.putInt(KEY_GHOSTS, ghostMask);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Muted so that clearContent does not run onInventoryChanged mid-load, which would sync
        // the draft against an empty rack and call setChanged during a load.
        muted = true;
        try {
            inventory.clearContent();
            ContainerHelper.loadAllItems(input, inventory.getItems());
            input.read(KEY_DRAFT, BenchDraft.CODEC).ifPresent(draft::copyFrom);
            // Only the 14 rack bits are meaningful.
            ghostMask = input.getIntOr(KEY_GHOSTS, 0) & 0x3fff;
            // These keys come only from getUpdateTag; in saved data they are absent and fall back
            // to 0 and null.
            clientRackMask = input.getIntOr(KEY_RACK, 0);
            clientPreview = input.read(KEY_PREVIEW, GameDef.CODEC).orElse(null);
        } finally {
            muted = false;
        }
        // Rebuild the draft's chip list from the loaded rack.
        draft.syncChips(chipIds());
        // Sets the flag directly instead of calling markDirty, so loading never calls setChanged;
        // the next server tick sends the state.
        dirty = true;
    }
}
