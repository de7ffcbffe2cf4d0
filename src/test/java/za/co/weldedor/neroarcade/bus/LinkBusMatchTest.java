/*
 * Plays two-player matches over a link bus in a TestWorld started the way Fabric starts the mod,
 * with every packet carried through Wire as encoded bytes. seatBoth builds a hub with cables to a
 * cabinet on each side plus a marquee, loads the cartridge into the first cabinet and seats both
 * players. pressStart then sends START inputs as SeatInputPayload bytes. tick drives the loop: it
 * delivers client-to-server bytes, ticks the world, then delivers server-to-client bytes, where a
 * receiver decodes every MatchPhasePayload into phases for each player. Tests read the last phase
 * each player got, along with the first cabinet's match result.
 */
package za.co.weldedor.neroarcade.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Wire;
import za.co.weldedor.neroarcade.FabricStart;
import za.co.weldedor.neroarcade.TestWorld;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.SeatInput;
import za.co.weldedor.neroarcade.runtime.net.SeatInputPayload;

/** Two players at two cabinets on one Link Bus play a match, as Fabric starts the mod; payloads travel as bytes. */
class LinkBusMatchTest {
    /** Versus for two, over when a 10-second clock runs out. */
    private static final String VERSUS = """
            "rule": [{"id": "neroarcade:rule/survive_time", "props": {"seconds": 10}}],
            "multiplayer": [{"id": "neroarcade:multiplayer/versus"}]""";

    /** Versus until one is left, with a chaser after both; a fixed seed. */
    private static final String LAST_STANDING = """
            "rule": [{"id": "neroarcade:rule/last_standing"}],
            "hazard": [{"id": "neroarcade:hazard/chaser"}],
            "multiplayer": [{"id": "neroarcade:multiplayer/versus"}]""";
    /**
     * Cabinets sit three blocks either side of the hub, joined to it by cables at x 1, 2, 4 and 5.
     */
    private static final BlockPos FIRST = new BlockPos(0, 0, 0);
    private static final BlockPos HUB = new BlockPos(3, 0, 0);
    private static final BlockPos SECOND = new BlockPos(6, 0, 0);

    /**
     * A new TestWorld per test, since JUnit makes a fresh instance for each test method under its
     * default lifecycle.
     */
    private final TestWorld world = new TestWorld();
    private final ServerPlayer tester = world.player;
    /**
     * A second player in the same level, added to the server's player list only inside seatBoth.
     */
    private final ServerPlayer bob = new ServerPlayer(world.level, new GameProfile(UUID.randomUUID(), "Bob"));
    /**
     * Every MatchPhasePayload each player was sent, in order of arrival, keyed by the player's
     * UUID.
     */
    private final Map<UUID, List<MatchPhasePayload>> phases = new HashMap<>();

    /**
     * Static because the default lifecycle gives each test its own instance; it starts the mod
     * once for the class.
     */
    @BeforeAll
    static void start() {
        FabricStart.start();
    }

    /** n server ticks, each after delivering the inputs sent and followed by collecting the phases sent. */
    private void tick(int n) {
        // The receiver is set again on every call; it ignores packets other than match phases and
        // decodes each phase from its raw bytes with the payload's own codec.
        Wire.TO_CLIENT.receiver(packet -> {
            if (packet.id().equals(MatchPhasePayload.TYPE.id())) {
                phases.computeIfAbsent(packet.player(), p -> new ArrayList<>())
                        .add(MatchPhasePayload.STREAM_CODEC.decode(Unpooled.wrappedBuffer(packet.bytes())));
            }
        });
        // Order within one tick: inputs queued by pressStart land before the world ticks, and
        // whatever the tick sent is delivered after, so phases is current when tick returns.
        for (int i = 0; i < n; i++) {
            Wire.TO_SERVER.deliver();
            world.tick(1);
            Wire.TO_CLIENT.deliver();
        }
    }

    private MatchPhasePayload lastPhase(ServerPlayer player) {
        // A player with no phase yet gets an empty list, so the get below throws; pressStart
        // relies on a lobby phase having arrived to supply the match id.
        List<MatchPhasePayload> got = phases.getOrDefault(player.getUUID(), List.of());
        return got.get(got.size() - 1);
    }

    /** The player presses start at their cabinet: a seat-input packet as the bytes its codec writes. */
    private void pressStart(ServerPlayer player, BlockPos cabinet) {
        ByteBuf buf = Unpooled.buffer();
        // The match id comes from the player's latest phase, tying the input to the match that
        // player was shown.
        SeatInputPayload.STREAM_CODEC.encode(buf, new SeatInputPayload(cabinet, lastPhase(player).matchId(),
                new SeatInput(SeatInput.START), 0));
        // Queued under the player's UUID as the exact bytes the codec wrote, for the next tick to
        // deliver to the server.
        Wire.TO_SERVER.send(player.getUUID(), SeatInputPayload.TYPE.id(), ByteBufUtil.getBytes(buf));
    }

    private void sit(ServerPlayer player, BlockPos cabinet) {
        // Centres the player one block south of the cabinet and empties their hand, so using the
        // block seats them rather than inserting an item.
        player.setPos(cabinet.getX() + 0.5, cabinet.getY(), cabinet.getZ() + 1.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        world.level.useBlock(player, InteractionHand.MAIN_HAND, cabinet, Direction.NORTH);
    }

    /** A hub with a cable run to a cabinet on each side and a marquee beside it; the cartridge in the first; both seated. */
    private void seatBoth(String cartridge) throws Exception {
        // Wire hands delivered packets to this world's server.
        Wire.server = world.server;
        world.place(ModItems.LINK_BUS.get(), HUB);
        world.place(ModItems.LINK_CABLE.get(), new BlockPos(1, 0, 0));
        world.place(ModItems.LINK_CABLE.get(), new BlockPos(2, 0, 0));
        world.place(ModItems.LINK_CABLE.get(), new BlockPos(4, 0, 0));
        world.place(ModItems.LINK_CABLE.get(), new BlockPos(5, 0, 0));
        world.place(ModItems.ARCADE_CABINET.get(), FIRST);
        world.place(ModItems.ARCADE_CABINET.get(), SECOND);
        world.place(ModItems.MARQUEE_SCREEN.get(), HUB.relative(Direction.NORTH));
        // Only the first cabinet receives the cartridge.
        world.use(FIRST, CartridgeItem.create(CartridgeValidator.decodeJson(cartridge, 16384)),
                false);
        tick(2);
        // Bob joins the server's player list only now, just before both players sit.
        world.server.getPlayerList().addPlayer(bob);
        sit(tester, FIRST);
        sit(bob, SECOND);
        tick(2);
    }

    @Test
    void twoSeatsOnABusReadyUpPlayAndBothGetTheResultsWhileTheMarqueeShowsTheHost() throws Exception {
        seatBoth(ArcadeRuntimeTest.cartridge(VERSUS));
        assertEquals(BusPhase.LOBBY, lastPhase(tester).phase());
        // Both low bits set: 0b11 means seats 0 and 1 are bound.
        assertEquals(0b11, lastPhase(bob).boundMask());

        pressStart(tester, FIRST);
        pressStart(bob, SECOND);
        tick(2);
        // One start from each seat moves both players to COUNTDOWN.
        assertEquals(BusPhase.COUNTDOWN, lastPhase(tester).phase());
        assertEquals(BusPhase.COUNTDOWN, lastPhase(bob).phase());
        // 60 ticks, three seconds at 20 a second, carry the countdown into PLAYING.
        tick(60);
        assertEquals(BusPhase.PLAYING, lastPhase(bob).phase());
        // 205 ticks: the 10-second clock plus five to spare.
        tick(10 * 20 + 5);

        Map<ServerPlayer, BlockPos> seats = Map.of(tester, FIRST, bob, SECOND);
        seats.forEach((player, cabinet) -> {
            MatchPhasePayload end = lastPhase(player);
            // Each player's last phase is RESULTS for match 1 and names the cabinet they sit at;
            // the player's name labels any failure.
            assertEquals(List.of(BusPhase.RESULTS, 1, cabinet), List.of(end.phase(), end.matchId(), end.seatAt()),
                    player.getGameProfile().name());
        });
        // The marquee north of the hub shows the first cabinet, the one holding the cartridge.
        assertEquals(FIRST, ((MarqueeScreenBlockEntity) world.level.getBlockEntity(HUB.relative(Direction.NORTH)))
                .displayOf());
    }

    @Test
    void theSeatLeftStandingIsToldItWonAndTheOtherThatItLost() throws Exception {
        // The seed is spliced in right after revision so the chaser plays out the same way every
        // run.
        seatBoth(ArcadeRuntimeTest.cartridge(LAST_STANDING).replace("\"revision\": 1", "\"revision\": 1, \"seed\": 3"));
        pressStart(tester, FIRST);
        pressStart(bob, SECOND);
        // Countdown plus 600 ticks, 30 seconds of play, for the chaser to leave one player
        // standing.
        tick(60 + 600);

        MatchResult result = ((ArcadeCabinetBlockEntity) world.level.getBlockEntity(FIRST)).matchHost().lastResult()
                .orElseThrow();
        assertEquals(MatchResult.Outcome.WIN, result.outcome());
        // Exactly one winner bit is set.
        assertEquals(1, Integer.bitCount(result.winnersMask()));
        List<Integer> told = new ArrayList<>();
        for (ServerPlayer player : List.of(tester, bob)) {
            // The last RESULTS phase the player received, taken by reducing the filtered stream to
            // its final element.
            MatchPhasePayload end = phases.get(player.getUUID()).stream().filter(p -> p.phase() == BusPhase.RESULTS)
                    .reduce((first, last) -> last).orElseThrow();
            // Expected outcome from the player's own seat bit in the winners mask; for example,
            // seat 1 with mask 0b10 gives WIN.
            MatchResult.Outcome own = (result.winnersMask() & (1 << end.mySeat())) != 0
                    ? MatchResult.Outcome.WIN : MatchResult.Outcome.LOSE;
            // The outcome travels in the payload as the enum's ordinal.
            assertEquals(own.ordinal(), end.outcome(), player.getGameProfile().name());
            told.add(end.outcome());
        }
        // Rules out both seats having been told WIN.
        assertTrue(told.contains(MatchResult.Outcome.LOSE.ordinal()));
    }
}
