package za.co.weldedor.neroarcade.client;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.client.bench.ClientBenchState;
import za.co.weldedor.neroarcade.client.board.ClientBoards;
import za.co.weldedor.neroarcade.client.exchange.ClientExchange;
import za.co.weldedor.neroarcade.client.input.ArcadeKeys;
import za.co.weldedor.neroarcade.client.input.InputSender;
import za.co.weldedor.neroarcade.client.input.SeatedInput;
import za.co.weldedor.neroarcade.client.match.ClientMatch;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.client.render.CabinetScreens;
import za.co.weldedor.neroarcade.client.screen.GameBenchScreen;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.network.ArcadeClientSink;
import za.co.weldedor.neroarcade.network.BenchStatePayload;
import za.co.weldedor.neroarcade.network.BoardPagePayload;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;
import za.co.weldedor.neroarcade.network.HudLegendPayload;
import za.co.weldedor.neroarcade.network.LeaveSeatPayload;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.registry.ModSounds;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.SeatInput;
import za.co.weldedor.neroarcade.runtime.net.SeatInputPayload;
import za.co.weldedor.neroarcade.runtime.net.SnapshotPayload;

/**
 * Client-side lifecycle: the server-to-client sink, seated input and the
 * match sounds.
 *
 * <p>ESC stands a player seated at a cabinet up instead of leaving the pause
 * menu open.
 */
public final class ArcadeClient {

    private static final InputSender SENDER = new InputSender();

    /** Last level seen; a change is a leave, respawn or dimension change. */
    @Nullable
    private static ClientLevel lastLevel;

    private static long ticks;

    private ArcadeClient() {
    }

    /** Installs the server-to-client sink, the game lookup and the sound events. */
    public static void init() {
        ArcadeClientSink.install(new Sink());
        ClientMatches.setGames(ArcadeClient::gameAt);
        ClientMatches.setEvents(new Sounds());
    }

    // The current screen.
    @Nullable
    public static Screen screen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gui.screen();
    }

    // Sets or clears the current screen.
    public static void setScreen(@Nullable Screen screen) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(screen);
    }

    /** Once per client tick. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ticks++;

        ClientLevel level = mc.level;
        if (level != lastLevel) {
            // Joined, left or changed dimension: nothing seated survives that.
            lastLevel = level;
            ClientMatches.clear();
            ClientBoards.clear();
            SENDER.reset();
        }
        if (level == null || mc.player == null) {
            SeatedInput.hold(null, false);
            return;
        }

        ClientMatch seated = ClientMatches.seated();
        // The seat this client holds is not necessarily a cabinet in this level.
        boolean atCabinet = seated != null
                && level.getBlockEntity(seated.seatAt())
                        instanceof ArcadeCabinetBlockEntity;

        Screen screen = screen();
        if (atCabinet && screen instanceof PauseScreen
                && mc.isWindowActive()) {
            // ESC at a cabinet: close the pause menu and stand up instead.
            setScreen(null);
            leave(seated);
            seated = null;
            atCabinet = false;
            screen = null;
        }

        SeatedInput.hold(mc.player, atCabinet);

        int mask = 0;
        if (seated != null) {
            if (atCabinet && screen == null) {
                mask = ArcadeKeys.worldMask();
            } else if (!atCabinet && screen instanceof GameBenchScreen) {
                mask = ArcadeKeys.screenMask();
            }
        }

        BusPhase phase = seated == null ? BusPhase.IDLE : seated.busPhase();
        SeatInput input = ArcadeKeys.toInput(mask, phase);
        ClientMatches.tick(input);

        if (seated != null && phase != BusPhase.IDLE) {
            SeatInput send = SENDER.poll(input, seated.matchId(), ticks);
            if (send != null) {
                Services.NETWORK.sendToServer(
                        new SeatInputPayload(seated.seatAt(), seated.matchId(), send, (int) ticks));
            }
        } else {
            SENDER.reset();
        }

        CabinetScreens.tick(ClientMatches.now());
        GalleryCapture.tick();
    }

    /**
     * Stand up: tell the server, drop the local seat and reset the sender so
     * the next seat starts fresh.
     */
    public static void leave(ClientMatch match) {
        Services.NETWORK.sendToServer(new LeaveSeatPayload(match.seatAt()));
        match.forgetSeat();
        SENDER.reset();
    }

    /** The game at {@code pos} — a cabinet's, or else a bench's. */
    @Nullable
    private static ResolvedGame gameAt(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        BlockEntity be = mc.level.getBlockEntity(pos);
        if (be instanceof ArcadeCabinetBlockEntity cabinet) {
            return CabinetScreens.gameOf(cabinet);
        }
        return ClientBenchState.gameAt(pos);
    }

    /** Level gone: forget everything a level supplied. */
    public static void clear() {
        ClientMatches.clear();
        ClientBenchState.clear();
        ClientBoards.clear();
        ClientExchange.clear();
        CabinetScreens.clear();
        SENDER.reset();
        ArcadeKeys.releaseScreenKeys();
        lastLevel = null;
    }

    /** Routes server payloads into the client state. */
    private static final class Sink implements ArcadeClientSink {
        @Override
        public void onSnapshot(SnapshotPayload payload) {
            ClientMatches.onSnapshot(payload);
        }

        @Override
        public void onMatchPhase(MatchPhasePayload payload) {
            ClientMatches.onPhase(payload);
        }

        @Override
        public void onHudLegend(HudLegendPayload payload) {
            ClientMatches.onLegend(payload);
        }

        @Override
        public void onBenchState(BenchStatePayload payload) {
            ClientBenchState.accept(payload);
            // The bench's game may have changed.
            ClientMatches.refreshGame(payload.bench());
        }

        @Override
        public void onBoardPage(BoardPagePayload payload) {
            ClientBoards.accept(payload);
        }

        @Override
        public void onExchangePage(ExchangePagePayload payload) {
            ClientExchange.accept(payload);
        }

        @Override
        public void clear() {
            ArcadeClient.clear();
        }
    }

    /** Sounds for the seat this client holds. */
    private static final class Sounds implements ClientMatch.Events {
        @Override
        public void phaseChanged(ClientMatch match, @Nullable BusPhase from, BusPhase to) {
            Minecraft mc = Minecraft.getInstance();
            // Only a held seat that is not at a cabinet plays phase sounds here.
            if (!match.seated() || mc.level == null || mc.level
                    .getBlockEntity(match.host())
                    instanceof ArcadeCabinetBlockEntity) {
                return;
            }
            MatchPhasePayload phase = match.phase();
            if (to == BusPhase.COUNTDOWN) {
                play(ModSounds.CABINET_START, 1.0F, 0.8F);
            } else if (to == BusPhase.RESULTS && phase != null) {
                boolean won = phase.outcome() == MatchResult.Outcome.WIN.ordinal();
                play(won ? ModSounds.CABINET_WIN : ModSounds.CABINET_LOSE, 1.0F, 0.8F);
            }
        }

        @Override
        public void scored(ClientMatch match, int delta) {
            // Vary the pitch slightly so repeated pickups do not sound identical.
            float pitch = 0.95F + (float) Math.floorMod(ticks * 7919, 11) / 100F;
            play(ModSounds.get("game.pickup"), pitch, 0.6F);
        }

        @Override
        public void hit(ClientMatch match) {
            play(ModSounds.get("game.hit"), 1.0F, 0.7F);
        }

        @Override
        public void timerSecond(ClientMatch match, int secondsLeft) {
            play(ModSounds.get("game.tick"), 1.0F, 0.5F);
        }
    }

    /**
     * Play a UI sound. A missing or failing sound never crashes the tick.
     */
    static void play(@Nullable Supplier<SoundEvent> sound, float pitch, float volume) {
        if (sound == null) {
            return;
        }
        try {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance
                            .forUI(sound.get(), pitch, volume));
        } catch (RuntimeException ignored) {
            // A sound is never worth a crashed tick.
        }
    }
}
