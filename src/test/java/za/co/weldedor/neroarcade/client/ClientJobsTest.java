/*
 * Exercises the client side of the mod on one TestHost the whole class shares, with each test
 * using its own cabinet or bench at a distinct x. seat places a cabinet, loads a walled-arena
 * cartridge, sits down and ticks into play, returning the ClientMatch. toClient pushes hand-built
 * payloads through Wire as codec bytes. Tests check the match and HUD after phase and snapshot
 * bytes, key input reaching the block state, ESC standing the player up and the cabinet's screen
 * texture. Others cover slot tooltips and the bench save button, found through the host's screen
 * listing, and a sealed debug dump unpacked with RSA-OAEP and AES-GCM.
 */
package za.co.weldedor.neroarcade.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.Wire;
import za.co.weldedor.neroarcade.TestHost;
import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.PadDirection;
import za.co.weldedor.neroarcade.cabinet.BusPhase;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.client.match.ClientMatch;
import za.co.weldedor.neroarcade.client.match.ClientMatches;
import za.co.weldedor.neroarcade.diagnostics.DebugEncryption;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.network.MatchPhasePayload;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;
import za.co.weldedor.neroarcade.runtime.MatchResult;
import za.co.weldedor.neroarcade.runtime.MatchState;
import za.co.weldedor.neroarcade.runtime.net.SnapshotCodec;
import za.co.weldedor.neroarcade.runtime.net.SnapshotPayload;

/** The client's jobs, played on the stand-in host under Fabric: one host for the class, a cabinet per test. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientJobsTest {
    private TestHost host;

    /**
     * Non-static under the per-class lifecycle; one host carries state, including the current
     * seat, from test to test in whatever order they run.
     */
    @BeforeAll
    void start() throws Exception {
        host = new TestHost("fabric", "");
    }

    /**
     * Places a cabinet at {@code x} (tests use cabinets 6 apart: out of each other's seat range, in render range),
     * loads a cartridge whose arena has walls, sits down and plays past the countdown; returns the client's match.
     */
    private ClientMatch seat(int x) throws Exception {
        host.run("place arcade_cabinet " + x + " 64 0 south");
        host.run("tp " + (x + 0.5) + " 64 1.5");
        host.run("tick 20"); // a seat held elsewhere is dropped once out of range
        // Every call loads the same cartridge id, whose arena chip sets pillar obstacles.
        host.insert(x + " 64 0", CartridgeItem.create(CartridgeValidator.decodeJson("""
                {"schema": 1, "id": "abcdefghijklmnop", "title": "Client Cart", "lineage": [], "created_at": 0,
                 "slots": {"arena": [{"id": "neroarcade:arena/grid_16", "props": {"obstacles": "pillars"}}]},
                 "revision": 1}""", 16384)));
        host.run("use " + x + " 64 0");
        // 70 ticks carry the match through its countdown into PLAYING.
        host.run("tick 70");
        ClientMatch match = ClientMatches.get(new BlockPos(x, 64, 0));
        // With no client match at the cabinet, null fails the equality and the host's output is
        // shown.
        assertEquals(BusPhase.PLAYING, match == null ? null : match.busPhase(), host::said);
        return match;
    }

    /** Queues a payload to the client as the bytes its codec writes. */
    private <P extends CustomPacketPayload> void toClient(P payload, StreamCodec<ByteBuf, P> codec) {
        ByteBuf buf = Unpooled.buffer();
        codec.encode(buf, payload);
        // Queued under the current player's UUID; nothing arrives until TO_CLIENT.deliver is
        // called.
        Wire.TO_CLIENT.send(host.player().getUUID(), payload.type().id(), ByteBufUtil.getBytes(buf));
    }

    @Test
    void phaseAndSnapshotBytesUpdateTheSeatedMatchAndTheHud() throws Exception {
        ClientMatch match = seat(0);
        // Copies the latest state, so adding 77 to seat 0 changes only the keyframe sent and not
        // the match's own state.
        MatchState state = match.latest().copy();
        state.addScore(0, 77);
        BlockPos at = match.host();
        toClient(new SnapshotPayload(at, match.matchId(), SnapshotCodec.writeKeyframe(state)), SnapshotPayload.STREAM_CODEC);
        // A RESULTS phase whose int array carries 4321, a value distinct from 77 so the HUD check
        // can tell the panels apart, and a WIN outcome as its ordinal.
        toClient(new MatchPhasePayload(at, match.matchId(), BusPhase.RESULTS, 1, 1, 1, 0,
                new int[] {1}, new int[] {4321}, 1, 100, false, MatchResult.Outcome.WIN.ordinal(), at),
                MatchPhasePayload.STREAM_CODEC);
        // One delivery hands both queued payloads to the client in the order they were sent.
        Wire.TO_CLIENT.deliver();

        assertEquals(match, ClientMatches.seated());
        assertEquals(BusPhase.RESULTS, match.busPhase());
        // 77 can only have come from the snapshot, so the keyframe replaced the client's state.
        assertEquals(77, match.latest().score(0));
        List<String> hud = Minecraft.getInstance().gui.extractHud().drawnText();
        // The stats panel quotes the snapshot, the results panel the phase.
        assertTrue(hud.containsAll(List.of("Score 77", "Score 4321",
                Component.translatable("neroarcade.outcome.win").getString())), hud::toString);
    }

    @Test
    void aKeyHeldWhileSeatedReachesTheCabinetAsSeatInput() throws Exception {
        BlockPos at = seat(6).host();
        // Holds the up key for three ticks, then releases it.
        host.run("key up down");
        host.run("tick 3");
        host.run("key up up");
        // The cabinet's PAD block-state property reads N after the up key.
        assertEquals(PadDirection.N, host.server().overworld().getBlockState(at).getValue(ArcadeBlockProperties.PAD));
    }

    @Test
    void escWhileSeatedStandsThePlayerUp() throws Exception {
        seat(12);
        assertTrue(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());
        host.run("esc");
        host.run("tick 2");
        // No client screen is left open, and two ticks later the server no longer has a seat for
        // the player.
        assertNull(Minecraft.getInstance().gui.screen());
        assertFalse(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());
    }

    @Test
    void theCabinetRendererPaintsTheMatchIntoItsScreenTexture() throws Exception {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Texture ids before seating, so the one the renderer registers for this cabinet is the
        // only new id.
        Set<Identifier> before = Set.copyOf(textures.ids());
        seat(18);
        Identifier id = textures.ids().stream().filter(i -> !before.contains(i)).findFirst().orElseThrow();
        assertTrue(id.toString().startsWith("neroarcade:dynamic/cabinet_screen_"), id::toString);
        var p = ((DynamicTexture) textures.getTexture(id)).getPixels();
        // Counts distinct pixel colours by walking the image row by row: index i maps to x = i %
        // width and y = i / width; for example, width 64 and i 130 give (2, 2).
        long colours = IntStream.range(0, p.getWidth() * p.getHeight())
                .map(i -> p.getPixel(i % p.getWidth(), i / p.getWidth())).distinct().count();
        // A single colour means the match was not painted into the texture.
        assertTrue(colours > 1, "the screen is one colour");
    }

    /** The middle of the open screen's slot as {@code screen} lists it. */
    private int[] slotCentre(String index, String holds) {
        host.run("screen");
        // Parses the host's screen listing for the slot's top-left corner; index is a regex, so
        // callers can pass \\d+ to match any slot.
        Matcher m = Pattern.compile("slot " + index + " at (\\d+),(\\d+): " + Pattern.quote(holds)).matcher(host.said());
        assertTrue(m.find(), "no slot " + index + " holding " + holds);
        // Adds 8 to each coordinate to reach the middle; for example, a slot at 44,20 gives 52,28.
        return new int[] {Integer.parseInt(m.group(1)) + 8, Integer.parseInt(m.group(2)) + 8};
    }

    private void clickSlot(String index, String holds) {
        int[] at = slotCentre(index, holds);
        host.run("click " + at[0] + " " + at[1]);
    }

    /** The lines of the tooltip drawn with the mouse over the slot holding one {@code name}. */
    private List<String> tooltip(String name) {
        // Matches any slot holding exactly one of the named item.
        int[] at = slotCentre("\\d+", "1 x " + name);
        // Draws the screen with the mouse at that point and keeps the first drawn text starting
        // with the name, split into lines; the result is empty if there is none.
        return Minecraft.getInstance().gui.extractScreen(at[0], at[1]).drawnText().stream()
                .filter(t -> t.startsWith(name + "\n")).map(t -> List.of(t.split("\n"))).findFirst().orElse(List.of());
    }

    @Test
    void aHoveredCartridgeOrChipShowsItsHoverTextUnderItsName() throws Exception {
        ItemStack cartridge = CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384));
        // A copy goes into the inventory, so the original stays available to decode the expected
        // lines later.
        host.player().getInventory().add(cartridge.copy());
        host.run("give pawn/serpent");
        host.run("place game_bench -14 64 0 south");
        host.run("tp -13.5 64 1.5");
        host.run("use -14 64 0");
        host.run("tick");

        List<String> lines = tooltip("Test Cart");
        host.run("close");
        // Decodes the kept cartridge to build the expected arena slot line.
        GameDef def = CartridgeItem.storedOf(cartridge).tryDecode().orElseThrow();
        assertTrue(lines.containsAll(List.of(Component.translatable("item.neroarcade.cartridge.revision", 1).getString(),
                CartridgeItem.slotLine(def, ModuleType.ARENA).getString())), lines::toString);
        ArcadeModule serpent = ModuleRegistry.get(Identifier.parse("neroarcade:pawn/serpent")).orElseThrow();
        host.run("use -14 64 0");
        host.run("tick");
        // The serpent chip's tooltip is found by its translated name, and its description must be
        // among the lines.
        lines = tooltip(Component.translatable(serpent.langKey()).getString());
        host.run("close");
        assertTrue(lines.contains(Component.translatable(serpent.descLangKey()).getString()), lines::toString);
    }

    @Test
    void theBenchScreensSaveButtonWritesTheTitledCartridge() {
        host.run("place game_bench -8 64 0 south");
        host.run("tp -7.5 64 1.5");
        host.run("give blank_cartridge");
        host.run("use -8 64 0");
        host.run("tick");
        // Picks up the blank cartridge, then drops it into slot 14, the slot read back after
        // saving.
        clickSlot("\\d+", "1 x Blank Cartridge");
        clickSlot("14", "empty");
        // Focuses the Title field and types the new title; a tick lets the text take effect before
        // saving.
        host.run("press Title");
        host.run("type Bench Run");
        host.run("tick");
        host.run("press Save to Cartridge");
        host.run("tick 2");
        // Read while the bench menu is still the open container, before close.
        ItemStack tray = host.player().containerMenu.slots.get(14).getItem();
        host.run("close");
        assertTrue(tray.is(ModItems.CARTRIDGE.get()), tray::toString);
        assertEquals("Bench Run", CartridgeItem.storedOf(tray).rawTitle());
    }

    @Test
    void aDebugDumpIsSavedSealedAndDebugEncryptionOpensWithTheKeyPair() throws Exception {
        host.said();
        // The loop waits up to 250 rounds of a 20 ms sleep plus a tick, at least five seconds,
        // collecting chat until a Saved line appears.
        host.run("client /nsarcdebug dump");
        String chat = "";
        for (int i = 0; i < 250 && !chat.contains("Saved "); i++) {
            Thread.sleep(20);
            host.run("tick");
            chat += host.said();
        }
        Matcher saved = Pattern.compile("Saved (neroarcade-debug/support-[0-9a-f-]+\\.nad)").matcher(chat);
        assertTrue(saved.find(), chat);
        // The saved file's first byte is 1, the same leading byte the sealed layout below starts
        // with.
        assertEquals(1, Files.readAllBytes(host.dir.resolve(saved.group(1)))[0]);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit RSA pair, so the test seals and opens with keys of its own.
        KeyPair keys = generator.generateKeyPair();
        byte[] report = "NeroArcade support report v1\n".getBytes(StandardCharsets.UTF_8);
        // Layout read back below: the byte 1, a short giving the wrapped key's length, the wrapped
        // key, a 12-byte IV, then the GCM ciphertext with its tag.
        ByteBuffer sealed = ByteBuffer.wrap(DebugEncryption.encrypt(report, keys.getPublic()));
        assertEquals(1, sealed.get());
        byte[] wrapped = new byte[sealed.getShort()];
        byte[] iv = new byte[12];
        sealed.get(wrapped).get(iv);
        // The AES key is unwrapped with RSA-OAEP, using SHA-256 for both the digest and MGF1 and
        // the default empty label.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.UNWRAP_MODE, keys.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag with the 12-byte IV read above.
        gcm.init(Cipher.DECRYPT_MODE, (SecretKey) rsa.unwrap(wrapped, "AES", Cipher.SECRET_KEY),
                new GCMParameterSpec(128, iv));
        // Decrypts everything after the IV; success shows the wrapped key, IV and ciphertext line
        // up as laid out.
        assertArrayEquals(report, gcm.doFinal(sealed.array(), sealed.position(), sealed.remaining()));
    }
}
