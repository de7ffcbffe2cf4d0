/*
 * Holds one cartridge in an arcade cabinet, resolves it lazily into a game, and runs a match host
 * that players join by taking seats. Cabinets can be linked on a bus: a HOST runs the shared
 * match, a NODE points at its host through displayOf and seats players into the host's match, and
 * a SOLO cabinet hosts its own single-seat match. serverTick drives periodic bus and seat checks,
 * promotion out of the wake queue, the match tick, phase sounds, idle sleep and block-state
 * mirroring. Client state travels through getUpdateTag, whose keys loadAdditional reads back into
 * client-only fields, while saveAdditional adds just the cartridge and bus id.
 */
package za.co.weldedor.neroarcade.cabinet;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.CabinetStatus;
import za.co.weldedor.neroarcade.block.PadDirection;
import za.co.weldedor.neroarcade.board.Boards;
import za.co.weldedor.neroarcade.bus.BusRegistry;
import za.co.weldedor.neroarcade.compat.PlayerMessages;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.CartridgeTint;
import za.co.weldedor.neroarcade.item.StoredCartridge;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;
import za.co.weldedor.neroarcade.registry.ModSounds;
import za.co.weldedor.neroarcade.runtime.Budgets;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.SeatInput;

public class ArcadeCabinetBlockEntity extends BlockEntity implements SeatHolder {

    /**
     * KEY_DISPLAY_OF and KEY_ROLE are written only by getUpdateTag; loadAdditional reads them into
     * the client-side fields, never into displayOf or role.
     */
    private static final String KEY_CARTRIDGE = "cartridge";
    private static final String KEY_BUS = "bus";
    public static final String KEY_DISPLAY_OF = "display_of";
    public static final String KEY_ROLE = "role";

    /**
     * Holds at most one item, because insert stores a count-1 copy.
     */
    private ItemStack cartridge = ItemStack.EMPTY;

    /**
     * A busId of 0 means no bus: leaveBus, checkBus and touchBus all treat it that way.
     */
    private long busId;
    private BusRole role = BusRole.SOLO;
    /**
     * Stays -1 outside a bus; for a NODE it is the seat index used in the host's match.
     */
    private int busSeatIndex = -1;
    /**
     * Set only for the NODE role, where it is the host cabinet's position.
     */
    private @Nullable BlockPos displayOf;
    /**
     * busCabinets, busPresent and busScreens carry meaning only while HOST; every other role
     * resets them to 1, 1 and an empty list.
     */
    private int busCabinets = 1;
    private int busPresent = 1;
    private List<BlockPos> busScreens = List.of();

    /**
     * Long.MAX_VALUE while empty; loadAdditional uses Long.MIN_VALUE for a reloaded cartridge, so
     * it compares earlier than any game-time stamp from insert.
     */
    private long insertedAt = Long.MAX_VALUE;
    /**
     * On the first server tick the bus is marked dirty and this position is touched in the
     * registry.
     */
    private boolean firstTick = true;

    /**
     * Runtime match state, never saved; sleepNow and setRemoved clear it.
     */
    private @Nullable MatchHost host;
    private @Nullable LevelHostEnv env;
    private @Nullable Seat seat;
    private final SleepClock sleep = new SleepClock();
    /**
     * awake and queued mirror this cabinet's slot in AwakeCabinets, and releaseSlot clears both;
     * queuedFor is the player told when a queued slot turns awake.
     */
    private boolean awake;
    private boolean queued;
    private @Nullable UUID queuedFor;

    private int rejectedInputs;

    /**
     * Last phase seen by onPhase, so each phase change plays its sound once.
     */
    private BusPhase lastPhase = BusPhase.IDLE;

    /**
     * Cached cartridge resolution, reset to null whenever the cartridge changes.
     */
    private @Nullable Readability readability;
    /**
     * Client-only fields, filled only by loadAdditional from the update tag.
     */
    private CabinetClientInfo clientInfo = CabinetClientInfo.EMPTY;
    private @Nullable BlockPos clientDisplayOf;
    private BusRole clientRole = BusRole.SOLO;

    public ArcadeCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARCADE_CABINET.get(), pos, state);
    }

    @Override
    public @Nullable MatchHost matchHost() {
        // A NODE uses its host cabinet's match, so null comes back while the host is unloaded or
        // no longer HOST.
        if (role == BusRole.NODE) {
            ArcadeCabinetBlockEntity h = hostCabinet();
            return h == null ? null : h.host;
        }
        return host;
    }

    @Override
    public @Nullable Seat heldSeat() {
        return seat;
    }

    @Override
    public void countRejectedInput() {
        rejectedInputs++;
    }

    public int rejectedInputs() {
        return rejectedInputs;
    }

    @Override
    public void dropSeat(DropReason why) {
        // seat is cleared before anything else, so a repeated call returns at the null check.
        Seat leaving = seat;
        if (leaving == null) {
            return;
        }
        seat = null;
        // For a NODE this is the host's match, so the seat is unbound there.
        MatchHost match = matchHost();
        if (match != null) {
            match.unbind(leaving.seat, why);
        }
        if (level instanceof ServerLevel serverLevel) {
            SeatRegistry.SERVER.release(leaving.playerUuid, seatKey(serverLevel));

            net.minecraft.server.level.ServerPlayer player =
                    serverLevel.getServer().getPlayerList().getPlayer(leaving.playerUuid);
            // The released payload goes out only when no match is left to unbind from, naming the
            // host's position for a node; an ESC drop shows no overlay message.
            if (player != null && match == null) {
                za.co.weldedor.neroarcade.platform.Services.NETWORK.sendToPlayer(
                        player, za.co.weldedor.neroarcade.network.MatchPhasePayload
                                .released(displayOf != null ? displayOf : worldPosition));
            }
            if (player != null && why != DropReason.ESC) {
                PlayerMessages.overlay(player,
                        net.minecraft.network.chat.Component.translatable(why.langKey()));
            }
        }
    }

    public BusRole role() {
        return role;
    }

    public long busId() {
        return busId;
    }

    public int busSeatIndex() {
        return busSeatIndex;
    }

    public int busCabinets() {
        return busCabinets;
    }

    public @Nullable BlockPos displayOf() {
        return displayOf;
    }

    public long insertedAt() {
        return insertedAt;
    }

    public boolean ownMatchRunning() {
        MatchHost current = host;
        return current != null && current.phase().running();
    }

    /**
     * Returns null without loading the chunk when it is unloaded, and also when the block there is
     * not a cabinet in the HOST role.
     */
    public @Nullable ArcadeCabinetBlockEntity hostCabinet() {
        BlockPos at = displayOf;
        if (at == null) {
            return null;
        }
        if (level == null || !level.isLoaded(at)) {
            return null;
        }
        return level.getBlockEntity(at) instanceof ArcadeCabinetBlockEntity h && h.role == BusRole.HOST ? h : null;
    }

    /**
     * hostPos is kept only for the NODE role. On a change, teardown runs before the new values are
     * stored: a node drops its seat, a former HOST or SOLO that stops hosting sleeps (ending its
     * match), and any other non-node role drops a leftover seat. The host counts below are applied
     * on every call, changed or not, and are floored at 1, so cabinets of 0 becomes 1.
     */
    public void assignBus(long newBusId, BusRole newRole, int index, @Nullable BlockPos hostPos,
                          int cabinets, int present, List<BlockPos> screens) {
        BlockPos newDisplay = newRole == BusRole.NODE && hostPos != null ? hostPos.immutable() : null;
        boolean changed = busId != newBusId || role != newRole || busSeatIndex != index
                || !java.util.Objects.equals(displayOf, newDisplay);

        if (changed) {
            BusRole old = role;
            if (old == BusRole.NODE && seat != null) {
                dropSeat(DropReason.HOST_GONE);
            }
            boolean wasHosting = old == BusRole.HOST || old == BusRole.SOLO;
            boolean hosts = newRole == BusRole.HOST;
            if (wasHosting && !hosts && host != null) {
                sleepNow(DropReason.HOST_GONE);
            }
            if (!hosts && seat != null && newRole != BusRole.NODE) {
                dropSeat(DropReason.HOST_GONE);
            }

            busId = newBusId;
            role = newRole;
            busSeatIndex = index;
            displayOf = newDisplay;
            sync();
        }

        if (role == BusRole.HOST) {
            busCabinets = Math.max(1, cabinets);
            busPresent = Math.max(1, present);
            busScreens = List.copyOf(screens);
            MatchHost current = host;
            ResolvedGame game = game();
            if (current != null && game != null) {
                // Resizes the running match to the new seat count and present-cabinet count.
                current.setBusSeats(MatchHost.busSeatsFor(game, busCabinets), busPresent);
            }
        } else {
            busCabinets = 1;
            busPresent = 1;
            busScreens = List.of();
        }
    }

    /**
     * Ignores calls for another bus or bus 0. A host whose match uses bus seats ends it as
     * abandoned, a node drops its seat, and the cabinet returns to SOLO with a single seat.
     */
    public void leaveBus(long fromBus) {
        if (busId != fromBus || fromBus == 0L) {
            return;
        }
        if (role == BusRole.HOST && host != null && host.busSeatsInMatch()) {
            host.end(za.co.weldedor.neroarcade.runtime.MatchResult.Outcome.ABANDONED);
        }
        if (role == BusRole.NODE && seat != null) {
            dropSeat(DropReason.HOST_GONE);
        }
        role = BusRole.SOLO;
        busId = 0L;
        busSeatIndex = -1;
        displayOf = null;
        busCabinets = 1;
        busPresent = 1;
        busScreens = List.of();
        if (host != null) {
            host.setBusSeats(1, 1);
        }
        sync();
    }

    private String dimension(ServerLevel serverLevel) {
        return serverLevel.dimension().identifier().toString();
    }

    /**
     * Leaves the bus once the registry for this dimension no longer knows its id.
     */
    private void checkBus(ServerLevel serverLevel) {
        if (role == BusRole.SOLO || busId == 0L) {
            return;
        }
        if (BusRegistry.SERVER.get(dimension(serverLevel), busId) == null) {
            leaveBus(busId);
        }
    }

    public ItemStack cartridge() {
        return cartridge;
    }

    public boolean hasCartridge() {
        return !cartridge.isEmpty();
    }

    public @Nullable ResolvedGame game() {
        Readability r = readability();
        return r == null ? null : r.game();
    }

    public Optional<ValidationError> cartridgeError() {
        Readability r = readability();
        return r == null ? Optional.empty() : Optional.ofNullable(r.error());
    }

    /**
     * Resolves lazily: empty gives null, a cartridge with no stored data gives MALFORMED, and a
     * ValidationError from resolve is cached, so resolution is not retried until the cartridge
     * changes.
     */
    private @Nullable Readability readability() {
        if (cartridge.isEmpty()) {
            return null;
        }
        if (readability == null) {
            StoredCartridge stored = za.co.weldedor.neroarcade.item.CartridgeItem.storedOf(cartridge);
            if (stored == null) {
                readability = new Readability(null,
                        new ValidationError(ValidationError.Code.MALFORMED));
                return readability;
            }
            try {
                readability = new Readability(stored.resolve(), null);
            } catch (ValidationError refused) {
                readability = new Readability(null, refused);
            }
        }
        return readability;
    }

    /**
     * Stamps the game time, or 0 with no level, marks the bus dirty so the registry can
     * re-evaluate, and syncs clients.
     */
    void insert(ItemStack one) {
        cartridge = one.copyWithCount(1);
        readability = null;
        insertedAt = level == null ? 0L : level.getGameTime();
        touchBus();
        sync();
    }

    /**
     * Server side only; refuses when a cartridge is already in or the given stack is empty. The
     * given stack is not shrunk here, since insert stores a copy.
     */
    public boolean showcaseInsert(ItemStack cartridge) {
        if (!this.cartridge.isEmpty() || level == null || level.isClientSide() || cartridge.isEmpty()) {
            return false;
        }
        insert(cartridge);
        return true;
    }

    public void showcaseDiscard() {
        if (!cartridge.isEmpty()) {
            takeCartridge();
        }
    }

    /**
     * Sleeps first, so the match ends and the seat drops with BROKEN while the cartridge is still
     * present; returns the removed stack.
     */
    ItemStack takeCartridge() {
        ItemStack out = cartridge;
        sleepNow(DropReason.BROKEN);
        cartridge = ItemStack.EMPTY;
        readability = null;
        insertedAt = Long.MAX_VALUE;
        touchBus();
        sync();
        return out;
    }

    private void touchBus() {
        if (busId != 0L && level instanceof ServerLevel serverLevel) {
            BusRegistry.SERVER.markDirty(dimension(serverLevel), busId);
        }
    }

    enum SeatResult {
        SEATED,
        QUEUED,
        TAKEN,
        IN_PROGRESS,
        NOT_READY,
        NO_HOST,
        CONFLICT,
        NO_SEAT_HERE,
        HOT_SEAT_HOST,
        UNPAID
    }

    /**
     * Seats with a payment supplier that always succeeds.
     */
    SeatResult seat(net.minecraft.server.level.ServerPlayer player) {
        return seat(player, () -> true);
    }

    /**
     * level is cast to ServerLevel, so this must run server side. Checks run in order: occupied
     * seat, blocking roles, host and game, hot-seat on a node, a running non-hot-seat match, the
     * wake slot, lazy host start, seat index, then payment and binding. The seat is stored and the
     * host's sleep clock reset only on SEATED; for example, a NODE with busSeatIndex 2 on a
     * two-seat host gets NO_SEAT_HERE.
     */
    SeatResult seat(net.minecraft.server.level.ServerPlayer player, java.util.function.BooleanSupplier pay) {
        ServerLevel serverLevel = (ServerLevel) level;
        if (seat != null) {
            return SeatResult.TAKEN;
        }
        switch (role) {
            case FULL:
            case NODE_NO_HOST:
                return SeatResult.NO_HOST;
            case CONFLICT:
                return SeatResult.CONFLICT;
            default:
                break;
        }
        ArcadeCabinetBlockEntity hostBe = role == BusRole.NODE ? hostCabinet() : this;
        if (hostBe == null || hostBe.game() == null) {
            return role == BusRole.NODE ? SeatResult.NO_HOST : SeatResult.NOT_READY;
        }
        if (role == BusRole.NODE && HotSeat.is(hostBe.game())) {
            return SeatResult.HOT_SEAT_HOST;
        }
        int index = role == BusRole.NODE ? busSeatIndex : 0;

        MatchHost current = hostBe.host;
        if (current != null && current.phase().running() && !current.hotSeat()) {
            return SeatResult.IN_PROGRESS;
        }
        // With no free wake slot the host is queued for this player, and serverTick later promotes
        // it and sends the player a your-turn message.
        if (!hostBe.awake) {
            AwakeCabinets.Grant grant = AwakeCabinets.SERVER.request(hostBe);
            if (grant == AwakeCabinets.Grant.QUEUED) {
                hostBe.queued = true;
                hostBe.queuedFor = player.getUUID();
                return SeatResult.QUEUED;
            }
            hostBe.awake = true;
            hostBe.queued = false;
        }
        if (hostBe.host == null && !hostBe.startHost(serverLevel)) {
            return SeatResult.NOT_READY;
        }
        current = hostBe.host;
        if (index < 0 || index >= current.seatCount()) {
            return SeatResult.NO_SEAT_HERE;
        }
        Seat candidate = new Seat(index, player.getUUID(), serverLevel.getGameTime(), worldPosition);
        SeatResult bound = SeatTake.payThenBind(SeatRegistry.SERVER, seatKey(serverLevel),
                current, index, candidate, pay);
        if (bound != SeatResult.SEATED) {
            return bound;
        }
        seat = candidate;
        hostBe.sleep.reset();
        return SeatResult.SEATED;
    }

    /**
     * Returns 0 unless the relevant host is queued.
     */
    int queuePosition() {
        ArcadeCabinetBlockEntity hostBe = role == BusRole.NODE ? hostCabinet() : this;
        return hostBe != null && hostBe.queued ? AwakeCabinets.SERVER.queuePosition(hostBe) : 0;
    }

    /**
     * Refuses with no game or in the NODE or CONFLICT roles. The screen supplier reads busScreens
     * at each call, so later assignBus updates reach the env. lastPhase is set to the new host's
     * phase so starting plays no sound.
     */
    private boolean startHost(ServerLevel serverLevel) {
        ResolvedGame game = game();
        if (game == null || role == BusRole.NODE || role == BusRole.CONFLICT) {
            return false;
        }

        env = new LevelHostEnv(serverLevel, worldPosition,
                ArcadeCabinetBlockEntity::powerAvailable, () -> busScreens);
        // A HOST sizes the match from its bus cabinet count; every other role gets one seat.
        int seats = role == BusRole.HOST ? MatchHost.busSeatsFor(game, busCabinets) : 1;
        host = new MatchHost(env, worldPosition, game, Boards.writer(serverLevel.getServer()), seats)
                .listener(za.co.weldedor.neroarcade.progression.ArcadeMatchEnds.listener(serverLevel));
        if (role == BusRole.HOST) {
            host.setBusSeats(seats, busPresent);
        }
        lastPhase = host.phase();
        sleep.reset();
        return true;
    }

    /**
     * Always returns true here; computeStatus and the env both read it.
     */
    static boolean powerAvailable() {
        return true;
    }

    /**
     * Keys a seat by dimension id and packed block position.
     */
    public SeatRegistry.SeatKey seatKey(ServerLevel serverLevel) {
        return new SeatRegistry.SeatKey(dimension(serverLevel), worldPosition.asLong());
    }

    /**
     * Cadences: bus check every 20 ticks, seat validation every 10, block state every 2; at game
     * time 40 all three run.
     */
    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long time = serverLevel.getGameTime();

        if (firstTick) {
            firstTick = false;
            BusRegistry.SERVER.markDirty(dimension(serverLevel), busId);
            BusRegistry.SERVER.touch(dimension(serverLevel), worldPosition);
        }

        if (time % 20L == 0L) {
            checkBus(serverLevel);
        }

        if (time % 10L == 0L) {
            validateSeat(serverLevel);
        }

        // Promotes a queued cabinet once its slot is awake, starting the host if needed.
        if (queued && AwakeCabinets.SERVER.isAwake(this)) {
            queued = false;
            awake = true;
            if (host == null) {
                startHost(serverLevel);
            }
            net.minecraft.server.level.ServerPlayer waiting =
                    queuedFor == null ? null :
                            serverLevel.getServer().getPlayerList().getPlayer(queuedFor);
            if (waiting != null) {
                PlayerMessages.overlay(waiting,
                        net.minecraft.network.chat.Component.translatable("neroarcade.cabinet.msg.your_turn"));
            }
            queuedFor = null;
        }

        MatchHost current = host;
        if (current != null) {
            // An exception escaping the match tick is reported to the match and the cabinet
            // sleeps; the return skips the mirror for this tick.
            try {
                current.tick();
            } catch (RuntimeException e) {
                current.escapedFault(e);
                sleepNow(DropReason.FAULT);
                return;
            }
            onPhase(serverLevel, current);

            boolean nearby = env != null && !env.viewers().isEmpty();
            // The sleep clock counts toward sleepAfterTicks while there is no seat and no nearby
            // viewers, then sleeps the cabinet with SLEEP.
            if (sleep.tick(current.hasSeat(), nearby, Budgets.sleepAfterTicks())) {
                sleepNow(DropReason.SLEEP);
            }
        }

        if (time % 2L == 0L) {
            mirrorBlockState(serverLevel);
        }
    }

    /**
     * Drops the seat when a node's host match is gone, the player is offline, or the player is in
     * another level or out of range.
     */
    private void validateSeat(ServerLevel serverLevel) {
        Seat current = seat;
        if (current == null) {
            return;
        }
        if (role == BusRole.NODE && matchHost() == null) {
            dropSeat(DropReason.HOST_GONE);
            return;
        }
        net.minecraft.server.level.ServerPlayer player =
                serverLevel.getServer().getPlayerList().getPlayer(current.playerUuid);
        if (player == null) {
            dropSeat(DropReason.LOGOUT);
            return;
        }
        double range = za.co.weldedor.neroarcade.config.NeroArcadeConfig.SEAT_RANGE.get();
        // Squared distances are compared, so a range of 4 means 16 squared blocks from the eyes to
        // the block centre.
        if (player.level() != serverLevel
                || player.getEyePosition().distanceToSqr(Vec3.atCenterOf(worldPosition)) > range * range) {
            dropSeat(DropReason.RANGE);
        }
    }

    /**
     * Plays the start sound on entering COUNTDOWN and a win or lose sound on entering RESULTS. Win
     * needs a WIN outcome and this cabinet's seated player not being among the losers.
     */
    private void onPhase(ServerLevel serverLevel, MatchHost current) {
        BusPhase now = current.phase();
        if (now == lastPhase) {
            return;
        }
        if (now == BusPhase.COUNTDOWN) {
            play(serverLevel, ModSounds.CABINET_START.get());
        } else if (now == BusPhase.RESULTS) {
            boolean won = current.lastResult()
                    .map(r -> r.outcome() == za.co.weldedor.neroarcade.runtime.MatchResult.Outcome.WIN)
                    .orElse(false) && !(seat != null && current.lostBy(seat.playerUuid));
            play(serverLevel, won ? ModSounds.CABINET_WIN.get() : ModSounds.CABINET_LOSE.get());
        }
        lastPhase = now;
    }

    void play(ServerLevel serverLevel, SoundEvent sound) {
        serverLevel.playSound(null, worldPosition, sound, SoundSource.BLOCKS, 0.8f, 1.0f);
    }

    /**
     * The match ends before dropSeat, and host is still set then, so the seat is unbound from the
     * ended match and no released payload is sent. The wake slot is freed and the phase reset to
     * IDLE.
     */
    private void sleepNow(DropReason why) {
        if (host != null) {
            host.end(MatchResult.Outcome.ABANDONED);
        }
        dropSeat(why);
        host = null;
        env = null;
        releaseSlot();
        sleep.reset();
        lastPhase = BusPhase.IDLE;
    }

    /**
     * Releases only a slot that is held or queued, but always clears the flags.
     */
    private void releaseSlot() {
        if (awake || queued) {
            AwakeCabinets.SERVER.release(this);
        }
        awake = false;
        queued = false;
        queuedFor = null;
    }

    /**
     * For a node this is the host's phase; null when there is no match.
     */
    public @Nullable BusPhase shownPhase() {
        MatchHost match = matchHost();
        return match == null ? null : match.phase();
    }

    /**
     * Link states map to LINKED or LOCKED, and a node with a loaded host reports as loaded and
     * readable with the host's phase. Otherwise readability is judged from this cabinet's own
     * cartridge and match.
     */
    public CabinetStatus computeStatus() {
        switch (role) {
            case FULL:
            case NODE_NO_HOST:
                return CabinetStatus.LINKED;
            case CONFLICT:
                return CabinetStatus.LOCKED;
            case NODE: {
                ArcadeCabinetBlockEntity h = hostCabinet();
                if (h == null) {
                    return CabinetStatus.LINKED;
                }
                return CabinetStatus.of(true, true, powerAvailable(),
                        h.host == null ? null : h.host.phase());
            }
            default:
                break;
        }
        if (cartridge.isEmpty()) {
            return CabinetStatus.of(false, false, powerAvailable(), null);
        }
        Readability r = readability();
        MatchHost current = host;
        return CabinetStatus.of(true, r != null && r.readable(), powerAvailable(),
                current == null ? null : current.phase());
    }

    /**
     * Skips block states without STATUS. The lamps follow the seat's latched input, and setBlock
     * runs only when a property changed, avoiding redundant client updates.
     */
    private void mirrorBlockState(ServerLevel serverLevel) {
        BlockState state = getBlockState();
        if (!state.hasProperty(ArcadeBlockProperties.STATUS)) {
            return;
        }
        za.co.weldedor.neroarcade.runtime.SeatInput input =
                seat == null ? SeatInput.NONE : seat.latched();
        BlockState wanted = state.setValue(ArcadeBlockProperties.STATUS, computeStatus())
                .setValue(ArcadeBlockProperties.PAD, PadDirection.of(input))
                .setValue(ArcadeBlockProperties.BTN_A, input.has(SeatInput.A))
                .setValue(ArcadeBlockProperties.BTN_B, input.has(SeatInput.B))
                .setValue(ArcadeBlockProperties.CARTRIDGE, !cartridge.isEmpty())
                .setValue(ArcadeBlockProperties.LINKED, role.linked());
        if (wanted != state) {
            serverLevel.setBlock(worldPosition, wanted, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Ends any match, notifies the bus registry of the removal, and drops the cartridge at the
     * block centre before clearing it.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        sleepNow(DropReason.BROKEN);
        if (level instanceof ServerLevel serverLevel) {
            BusRegistry.SERVER.markDirty(dimension(serverLevel), busId);
            BusRegistry.SERVER.touch(dimension(serverLevel), pos);
        }
        if (level != null && !cartridge.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, cartridge);
            cartridge = ItemStack.EMPTY;
        }
    }

    /**
     * Frees the seat registry entry directly without unbinding or messaging, then clears runtime
     * state and releases the wake slot.
     */
    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel && seat != null) {
            SeatRegistry.SERVER.release(seat.playerUuid, seatKey(serverLevel));
        }
        seat = null;
        host = null;
        env = null;
        releaseSlot();
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!cartridge.isEmpty()) {
            output.store(KEY_CARTRIDGE, ItemStack.CODEC, cartridge);
        }
        output.putLong(KEY_BUS, busId);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        cartridge = input.read(KEY_CARTRIDGE, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        busId = input.getLongOr(KEY_BUS, 0L);
        readability = null;
        insertedAt = cartridge.isEmpty() ? Long.MAX_VALUE : Long.MIN_VALUE;

        java.util.Optional<String> title = input.getString("title");
        clientInfo = title.isEmpty() ? CabinetClientInfo.EMPTY : new CabinetClientInfo(
                true,
                title.get(),
                input.getIntOr("tint", 0x8A93A6),
                input.getBooleanOr("readable", false),
                input.getStringOr("error", ""),
                input.read("def", GameDef.CODEC));
        long display = input.getLongOr(KEY_DISPLAY_OF, 0L);
        clientDisplayOf = display == 0L ? null : BlockPos.of(display);
        clientRole = BusRole.byOrdinal(input.getIntOr(KEY_ROLE, 0));
    }

    public CabinetClientInfo clientInfo() {
        return clientInfo;
    }

    public @Nullable BlockPos clientDisplayOf() {
        return clientDisplayOf;
    }

    public BusRole clientRole() {
        return clientRole;
    }

    /**
     * A cartridge with no stored data sends an empty title and the default tint. The game
     * definition is sent in anonymous form, and is left out when encoding fails.
     */
    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        if (!cartridge.isEmpty()) {
            StoredCartridge stored = za.co.weldedor.neroarcade.item.CartridgeItem.storedOf(cartridge);
            tag.putString("title", stored == null ? "" : stored.rawTitle());
            GameDef def = stored == null ? null : stored.tryDecode().orElse(null);
            tag.putInt("tint", def == null ? 0x8A93A6 : CartridgeTint.of(def));
            Readability r = readability();
            tag.putBoolean("readable", r != null && r.readable());
            if (r != null && r.error() != null) {
                tag.putString("error", r.error().code.name());
            }
            if (def != null) {
                GameDef.CODEC.encodeStart(
                                net.minecraft.nbt.NbtOps.INSTANCE, CabinetClientInfo.anonymous(def))
                        .result()
                        .ifPresent(encoded -> tag.put("def", encoded));
            }
        }
        if (displayOf != null) {
            tag.putLong(KEY_DISPLAY_OF, displayOf.asLong());
        }
        tag.putInt(KEY_ROLE, role.ordinal());
        return tag;
    }

    @Override
    public @Nullable net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>
            getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Marks the entity for saving and, on the server, pushes a block update so clients get a fresh
     * update tag.
     */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public String toString() {
        return "neroarcade:arcade_cabinet@" + worldPosition.toShortString();
    }

    /**
     * A readable cartridge has a game; an unreadable one carries the error instead.
     */
    private record Readability(
            @Nullable ResolvedGame game, @Nullable ValidationError error) {

        boolean readable() {
            return game != null;
        }
    }
}
