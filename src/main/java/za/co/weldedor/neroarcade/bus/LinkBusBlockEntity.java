package za.co.weldedor.neroarcade.bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.NeroArcadeCommon;
import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.LinkCableBlock;
import za.co.weldedor.neroarcade.board.Boards;
import za.co.weldedor.neroarcade.board.LeaderboardStore;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.cabinet.BusRole;
import za.co.weldedor.neroarcade.cabinet.LevelHostEnv;
import za.co.weldedor.neroarcade.cabinet.MatchHost;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;

/**
 * The Link Bus controller block entity (server-authoritative).
 *
 * <p>serverTick re-discovers the bus when the registry marks it dirty (or about once a second as a safety net),
 * re-assigns roles via BusAssignment, and pulses cables active/idle based on whether the bus host is mid-match;
 * removing the block dissolves the bus and clears every participant.
 */
public class LinkBusBlockEntity extends BlockEntity {

    @Nullable private BusTopology topology;
    // Cabinets that joined this bus as FULL mirrors -- tracked so a
    // topology change can release them again.
    private final List<BlockPos> fullCabinets = new ArrayList<>();
    private boolean active;
    // The board version last shipped to each viewer near our marquees --
    // dedupes board pages so we only send a page when it changes.
    private final Map<UUID, Integer> sentBoards = new HashMap<>();
    private String sentBoard = "";

    public LinkBusBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LINK_BUS.get(), pos, state);
    }

    @Nullable
    public BusTopology topology() {
        return topology;
    }

    private String dimension(ServerLevel serverLevel) {
        return serverLevel.dimension().identifier().toString();
    }

    /** Server tick: re-discovery when dirtied (or once a second), cable pulse and board push. */
    public void serverTick() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        long time = serverLevel.getGameTime();
        String dim = dimension(serverLevel);
        boolean dirty = topology == null
                || BusRegistry.SERVER.consumeDirty(dim, worldPosition.asLong());
        if (dirty || time % 20L == 0L) { // re-bake when something changed, plus a ~1 Hz safety net
            rediscover(serverLevel);
        }
        if (time % 20L == 0L) { // ~1 Hz: idle cable pulse and leaderboard push
            pulseCables(serverLevel);
            sendBoards(serverLevel);
        }
    }

    /** Delta rebuild: bake the bus, release cabinets that left it, re-assign roles & screens. */
    void rediscover(ServerLevel serverLevel) {
        String dim = dimension(serverLevel);
        long busId = worldPosition.asLong();
        BusTopology previous = topology;
        // Discovery is gated on the multiplayer config; positions claimed by another bus are skipped.
        BusTopology next = BusTopology.discoverIf(
                NeroArcadeConfig.MULTIPLAYER_ENABLED.get(), worldPosition,
                () -> BusTopology.discover(new LevelBusWorld(serverLevel), worldPosition,
                pos -> BusRegistry.SERVER.claimedElsewhere(dim, pos, busId)));
        if (previous != null) { // delta membership: don't churn cabinets still homed here
            next = next.keeping(previous.cabinets());
        }
        topology = next;
        BusRegistry.SERVER.put(dim, next);
        if (previous != null) {
            for (BlockPos gone : previous.cabinets()) {
                ArcadeCabinetBlockEntity c = cabinetAt(gone);
                if (!next.cabinets().contains(gone) && c != null) {
                    c.leaveBus(busId);
                }
            }
            for (BlockPos gone : previous.marquees()) {
                MarqueeScreenBlockEntity m = marqueeAt(gone);
                if (!next.marquees().contains(gone) && m != null) {
                    m.leaveBus(busId);
                }
            }
        }
        // Overflow cabinets we mirrored but that are no longer overflow leave the bus.
        for (BlockPos gone : fullCabinets) {
            ArcadeCabinetBlockEntity c = cabinetAt(gone);
            if (!next.overflow().contains(gone) && c != null) {
                c.leaveBus(busId);
            }
        }
        fullCabinets.clear();
        assign(next);
    }

    /** Persistent election: kept across rebakes. */
    private final BusAssignment assignment = new BusAssignment();

    /** Elect roles + seats for the members that fit the cap and mirror the rest. */
    private void assign(BusTopology t) {
        long busId = t.busId();
        List<ArcadeCabinetBlockEntity> cabinets = new ArrayList<>();
        List<BusAssignment.Member> members = new ArrayList<>();
        for (BlockPos pos : t.cabinets()) {
            ArcadeCabinetBlockEntity c = cabinetAt(pos);
            if (c == null) {
                continue;
            }
            cabinets.add(c);
            members.add(new BusAssignment.Member(pos.asLong(), c.hasCartridge(),
                    c.game() != null, c.insertedAt(), c.ownMatchRunning(), c.heldSeat() != null));
        }
        BusElection.Part[] parts = assignment.assign(members);

        BlockPos hostPos = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].role() == BusElection.Role.HOST) {
                hostPos = cabinets.get(i).getBlockPos();
            }
        }
        int slots = BusAssignment.slots(parts);
        int present = BusAssignment.present(parts);
        // Screen peers: every participating cabinet that is not the host, plus
        // marquee panels.
        List<BlockPos> screens = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].role() != BusElection.Role.HOST) {
                screens.add(cabinets.get(i).getBlockPos());
            }
        }
        screens.addAll(t.marquees());

        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                cabinets.get(i).assignBus(busId, BusRole.of(parts[i].role()), parts[i].seat(),
                        hostPos, slots, present, screens);
            }
        }
        // FULL mirrors: overflow cabinets that are solo or already on this bus
        // and not running their own match. Foreign-bus occupants are left alone.
        for (BlockPos pos : t.overflow()) {
            ArcadeCabinetBlockEntity c = cabinetAt(pos);
            if (c != null && (c.role() == BusRole.SOLO || c.busId() == busId)
                    && !c.ownMatchRunning()) {
                c.assignBus(busId, BusRole.FULL, -1, null, 0, 0, List.of());
                fullCabinets.add(pos);
            }
        }
        // Marquees display the host cabinet.
        for (BlockPos pos : t.marquees()) {
            MarqueeScreenBlockEntity m = marqueeAt(pos);
            if (m != null) {
                m.assignBus(busId, hostPos);
            }
        }
    }

    /** The elected host cabinet, if the bus is assigned. */
    @Nullable
    public ArcadeCabinetBlockEntity host() {
        BusTopology t = topology;
        if (t == null) {
            return null;
        }
        for (BlockPos pos : t.cabinets()) {
            ArcadeCabinetBlockEntity c = cabinetAt(pos);
            if (c != null && c.role() == BusRole.HOST) {
                return c;
            }
        }
        return null;
    }

    /** Flip cables active while the host's match runs; idle otherwise. */
    private void pulseCables(ServerLevel level) {
        BusTopology t = topology;
        if (t == null) {
            return;
        }
        ArcadeCabinetBlockEntity h = host();
        MatchHost match = h == null ? null : h.matchHost();
        boolean want = match != null && match.phase().running();
        // Reassert the state every 100 ticks so late-built cables catch up.
        if (want == active && level.getGameTime() % 100L != 0L) {
            return;
        }
        active = want;
        for (BlockPos cable : t.cables()) {
            if (!level.isLoaded(cable)) {
                continue;
            }
            BlockState state = level.getBlockState(cable);
            if (state.getBlock() instanceof LinkCableBlock && state.getValue(ArcadeBlockProperties.ACTIVE) != want) {
                level.setBlock(cable, state.setValue(ArcadeBlockProperties.ACTIVE, want), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Keep nearby viewers' public board page in sync with the host's game. */
    private void sendBoards(ServerLevel level) {
        BusTopology t = topology;
        ArcadeCabinetBlockEntity h = host();
        ResolvedGame game = h == null ? null : h.game();
        if (t == null || h == null || t.marquees().isEmpty() || game == null) {
            sentBoards.clear();
            return;
        }
        // Only ship pages while the host is idle or in the lobby.
        BusPhase phase = h.shownPhase();
        if (phase != null && phase != BusPhase.IDLE && phase != BusPhase.LOBBY) {
            return;
        }
        String boardKey = game.def().id();
        if (!boardKey.equals(sentBoard)) { // game switch: re-ship to everyone
            sentBoard = boardKey;
            sentBoards.clear();
        }
        Set<UUID> viewers = new HashSet<>();
        for (BlockPos marquee : t.marquees()) {
            viewers.addAll(LevelHostEnv.viewers(level, Vec3.atCenterOf(marquee)));
        }
        sentBoards.keySet().retainAll(viewers);
        if (viewers.isEmpty()) {
            return;
        }
        try {
            LeaderboardStore store = LeaderboardStore.get(level.getServer());
            int version = store.version();
            for (UUID viewer : viewers) {
                Integer sent = sentBoards.get(viewer);
                if (sent != null && sent == version) {
                    continue;
                }
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(viewer);
                if (player != null) {
                    Services.NETWORK.sendToPlayer(player,
                            Boards.page(boardKey, store.board(boardKey), viewer, 10));
                    sentBoards.put(viewer, version);
                }
            }
        } catch (RuntimeException e) {
            // Board failures must never kill the ~1 Hz bus tick -- skip this refresh.
            NeroArcadeCommon.LOGGER.debug(
                    "[NeroArcade] board page skipped ({})", e.getClass().getSimpleName());
        }
    }

    // ---- lifecycle / teardown ---------------------------------------------------------------

    /** Tear the bus down: clear every participant, dark the cables, drop the registry entry. */
    private void dissolve(ServerLevel level) {
        long busId = worldPosition.asLong();
        BusTopology t = topology;
        BusRegistry.SERVER.remove(dimension(level), busId);
        topology = null;
        assignment.clear(); // the next bus built here restarts every election
        if (t == null) {
            return;
        }
        for (BlockPos pos : t.cabinets()) {
            ArcadeCabinetBlockEntity c = cabinetAt(pos);
            if (c != null) {
                c.leaveBus(busId);
            }
        }
        for (BlockPos pos : fullCabinets) {
            ArcadeCabinetBlockEntity c = cabinetAt(pos);
            if (c != null) {
                c.leaveBus(busId);
            }
        }
        fullCabinets.clear();
        for (BlockPos pos : t.marquees()) {
            MarqueeScreenBlockEntity m = marqueeAt(pos);
            if (m != null) {
                m.leaveBus(busId);
            }
        }
        for (BlockPos cable : t.cables()) {
            if (level.isLoaded(cable)) {
                BlockState state = level.getBlockState(cable);
                if (state.getBlock() instanceof LinkCableBlock && state.getValue(ArcadeBlockProperties.ACTIVE)) {
                    level.setBlock(cable, state.setValue(ArcadeBlockProperties.ACTIVE, false), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    @Nullable
    private ArcadeCabinetBlockEntity cabinetAt(BlockPos pos) {
        return level != null && level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof ArcadeCabinetBlockEntity c ? c : null;
    }

    @Nullable
    private MarqueeScreenBlockEntity marqueeAt(BlockPos pos) {
        return level != null && level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof MarqueeScreenBlockEntity m ? m : null;
    }

    /**
     * Pre-removal hook (runs while the block is still in the world): dissolves the bus. setRemoved also fires on
     * chunk unload, so the full teardown lives here.
     */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel serverLevel) {
            dissolve(serverLevel);
        }
    }

    @Override
    public void setRemoved() {
        // Chunk unload lands here too -- and on the CLIENT, where there is no
        // registry. Keep it light; teardown lives in preRemoveSideEffects.
        if (level instanceof ServerLevel serverLevel) {
            BusRegistry.SERVER.remove(dimension(serverLevel), worldPosition.asLong());
        }
        topology = null;
        super.setRemoved();
    }

    /** Human summary for the controller tooltip / debug. */
    public Optional<String> describe() {
        BusTopology t = topology;
        return t == null ? Optional.empty()
                : Optional.of(t.cabinets().size() + " cabinets, " + t.marquees().size() + " marquees, "
                        + t.cables().size() + " cables");
    }
}
