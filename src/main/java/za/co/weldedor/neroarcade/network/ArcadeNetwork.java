package za.co.weldedor.neroarcade.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroarcade.bench.BenchActions;
import za.co.weldedor.neroarcade.cabinet.SeatPackets;
import za.co.weldedor.neroarcade.exchange.ExchangeActions;
import za.co.weldedor.neroarcade.runtime.net.SeatInputPayload;
import za.co.weldedor.neroarcade.runtime.net.SnapshotPayload;

/**
 * Every NeroArcade payload with its codec, direction and handler. Each loader's network class
 * registers the entries of {@link #toServer()} and {@link #toClient()} after {@link #init()}; the
 * loader runs server-bound handlers on the server thread and client-bound ones on the client thread.
 */
public final class ArcadeNetwork {

    /** A client → server payload; its handler gets the sending player. */
    public record ToServer<P extends CustomPacketPayload>(
            CustomPacketPayload.Type<P> type, StreamCodec<ByteBuf, P> codec, BiConsumer<P, ServerPlayer> handler) {}

    /** A server → client payload; its handler feeds the installed {@link ArcadeClientSink}. */
    public record ToClient<P extends CustomPacketPayload>(
            CustomPacketPayload.Type<P> type, StreamCodec<ByteBuf, P> codec, Consumer<P> handler) {}

    private static final List<ToServer<?>> TO_SERVER = new ArrayList<>();
    private static final List<ToClient<?>> TO_CLIENT = new ArrayList<>();

    private ArcadeNetwork() {
    }

    public static synchronized void init() {
        if (!TO_SERVER.isEmpty()) {
            return;
        }
        TO_SERVER.add(new ToServer<>(SeatInputPayload.TYPE, SeatInputPayload.STREAM_CODEC, SeatPackets::onInput));
        TO_SERVER.add(new ToServer<>(LeaveSeatPayload.TYPE, LeaveSeatPayload.STREAM_CODEC, SeatPackets::onLeave));
        TO_SERVER.add(new ToServer<>(BenchEditPayload.TYPE, BenchEditPayload.STREAM_CODEC, BenchActions::handle));
        TO_SERVER.add(new ToServer<>(ExchangeActionPayload.TYPE, ExchangeActionPayload.STREAM_CODEC,
                ExchangeActions::handle));

        TO_CLIENT.add(new ToClient<>(SnapshotPayload.TYPE, SnapshotPayload.STREAM_CODEC,
                p -> ArcadeClientSink.get().onSnapshot(p)));
        TO_CLIENT.add(new ToClient<>(MatchPhasePayload.TYPE, MatchPhasePayload.STREAM_CODEC,
                p -> ArcadeClientSink.get().onMatchPhase(p)));
        TO_CLIENT.add(new ToClient<>(HudLegendPayload.TYPE, HudLegendPayload.STREAM_CODEC,
                p -> ArcadeClientSink.get().onHudLegend(p)));
        TO_CLIENT.add(new ToClient<>(BenchStatePayload.TYPE, BenchStatePayload.STREAM_CODEC,
                p -> ArcadeClientSink.get().onBenchState(p)));
        TO_CLIENT.add(new ToClient<>(BoardPagePayload.TYPE, BoardPagePayload.STREAM_CODEC,
                p -> ArcadeClientSink.get().onBoardPage(p)));
        TO_CLIENT.add(new ToClient<>(ExchangePagePayload.TYPE, ExchangePagePayload.STREAM_CODEC,
                p -> ArcadeClientSink.get().onExchangePage(p)));
    }

    public static synchronized List<ToServer<?>> toServer() {
        return List.copyOf(TO_SERVER);
    }

    public static synchronized List<ToClient<?>> toClient() {
        return List.copyOf(TO_CLIENT);
    }

    /** On disconnect: drops the client's match, bench, board and exchange state. */
    public static void clearClientCaches() {
        ArcadeClientSink.get().clear();
    }
}
