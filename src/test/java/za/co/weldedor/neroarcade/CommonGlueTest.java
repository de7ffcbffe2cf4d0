/*
 * Tests the mod's shared start-up glue after FabricStart has started it once for the JVM. The
 * areas covered are payloads carried by the platform network, the erase command across the player
 * stores, the privacy-export cooldown, handled faults with telemetry off, and the wiki snapshot
 * read through the link registry. No lifecycle annotation is set, so JUnit's default gives each
 * test method its own instance and therefore its own TestWorld. The run helper executes a command
 * as that world's player against FabricStart.COMMANDS and returns the feedback lines it produced.
 */
package za.co.weldedor.neroarcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.sentry.Sentry;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Wire;
import za.co.weldedor.neroarcade.bench.BenchActions;
import za.co.weldedor.neroarcade.bench.GameBenchBlockEntity;
import za.co.weldedor.neroarcade.bench.GameBenchMenu;
import za.co.weldedor.neroarcade.compat.Seams;
import za.co.weldedor.neroarcade.config.NeroArcadeConfig;
import za.co.weldedor.neroarcade.diagnostics.DebugFaults;
import za.co.weldedor.neroarcade.exchange.ExchangeStore;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.network.BenchEditPayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.privacy.ArcadePrivacy;
import za.co.weldedor.neroarcade.privacy.BackupHook;
import za.co.weldedor.neroarcade.privacy.CreditOptIn;
import za.co.weldedor.neroarcade.privacy.PrivacyExport;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;

/** The common start's glue, through the mod as Fabric starts it: network, erase, commands, telemetry, wiki. */
class CommonGlueTest {

    /**
     * Built once per test method. The TestWorld constructor also clears the server bus, seat and
     * awake-cabinet registries, so one test's cabinets and seats never leak into the next.
     */
    private final TestWorld world = new TestWorld();
    private final UUID me = world.player.getUUID();

    /**
     * FabricStart.start() has an empty body. Calling it only forces FabricStart's static
     * initializer to run, which launches the loader, initializes the mod and registers the
     * commands before any test touches COMMANDS.
     */
    @BeforeAll
    static void start() {
        FabricStart.start();
    }

    /**
     * A new source per call means the drained feedback holds only this command's lines. An
     * unparsable command makes execute throw CommandSyntaxException, which fails the test.
     */
    private List<String> run(String command) throws CommandSyntaxException {
        CommandSourceStack source = world.player.createCommandSourceStack();
        FabricStart.COMMANDS.execute(command, source);
        return source.drainFeedback().stream().map(f -> f.text().getString()).toList();
    }

    /**
     * Wire is pointed at this world's server and player before sending, so the queued bytes are
     * delivered there as this player.
     */
    @Test
    void aBenchEditSentAsBytesChangesTheBench() {
        Wire.server = world.server;
        Wire.clientPlayer = me;
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.GAME_BENCH.get(), at);
        world.use(at, ItemStack.EMPTY, false);
        GameBenchBlockEntity bench = ((GameBenchMenu) world.player.containerMenu).bench();

        Services.NETWORK.sendToServer(new BenchEditPayload(at, BenchEditPayload.Op.SET_TITLE, 0, 0, "", 0, false,
                "Wire Run"));
        // The title must still be unchanged after sending, which shows the edit only lands when
        // the queued payload is delivered.
        assertFalse("Wire Run".equals(bench.draft().title()));
        // Exactly one payload was queued and delivered.
        assertEquals(1, Wire.TO_SERVER.deliver());

        assertEquals("Wire Run", bench.draft().title());
    }

    /**
     * Each store is filled first: credit opt-in, an exchange draft, a privacy export file and the
     * bench rate limiter. That way every check after the erase sees a removal rather than a state
     * that was never there.
     */
    @Test
    void anEraseRemovesThePlayerFromEveryStore() throws Exception {
        MinecraftServer server = world.server;
        CreditOptIn.set(server, me, true);
        ExchangeStore.get(server).addDraft(server, me,
                CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384));
        ArcadePrivacy.export(server, me);
        BenchActions.withinRate(me, 0);
        List<String> backedUp = new ArrayList<>();
        // The hook records the name of each store backed up. It is reset in finally so a failing
        // command cannot leave it set for later tests.
        BackupHook.set((s, what, stored, backup) -> backedUp.add(what));
        try {
            run("weldedor data eraseme");
        } finally {
            BackupHook.set(null);
        }

        assertFalse(CreditOptIn.get(server).holds(me));
        assertFalse(ExchangeStore.get(server).holdsDrafts(me));
        assertFalse(Files.exists(PrivacyExport.file(PrivacyExport.directory(server), me)));
        assertFalse(BenchActions.holdsWindow(me));
        // containsAll lets extra backups or any order pass; the backed-up list is the failure
        // message.
        assertTrue(backedUp.containsAll(List.of("leaderboards", "credit", "exchange")), backedUp.toString());
    }

    /**
     * Both exports run back to back, so the second falls inside the configured cooldown.
     */
    @Test
    void privacyExportWritesThenRefusesWithinTheCooldown() throws Exception {
        List<String> first = run("neroarcade privacy export");
        List<String> second = run("neroarcade privacy export");

        assertEquals(List.of(Component.translatable("neroarcade.command.privacy.export.written",
                PrivacyExport.relativePath(me)).getString()), first);
        assertTrue(Files.exists(PrivacyExport.file(PrivacyExport.directory(world.server), me)));
        // The refusal quotes the cooldown from config, so the expected line is built from the same
        // setting.
        assertEquals(List.of(Component.translatable("neroarcade.command.privacy.export.cooldown",
                NeroArcadeConfig.EXPORT_COOLDOWN_SECONDS.get()).getString()), second);
    }

    /**
     * FabricStart set a Sentry DSN, so Sentry staying disabled shows that telemetryEnabled=false
     * alone stopped init before Sentry.init.
     */
    @Test
    void aHandledFaultIsKeptAndNothingIsSent() {
        Seams.failed("glue-test", new IllegalStateException("bridge broke"));

        // The recorded entry carries the source with a compat prefix, the operation and the
        // exception class.
        assertTrue(DebugFaults.snapshot().contains("compat:glue-test/bridge java.lang.IllegalStateException"));
        assertFalse(Sentry.isEnabled());
    }

    /**
     * Gson keeps a JsonObject's keys in file order, so comparing lists checks the snapshot's page
     * order as well as its contents.
     */
    @Test
    void theAppsWikiSnapshotListsThePages() throws Exception {
        List<String> index;
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/neroarcade/wiki/index.json"),
                StandardCharsets.UTF_8)) {
            index = List.copyOf(JsonParser.parseReader(in).getAsJsonObject().keySet());
        }
        List<String> listed = new ArrayList<>();
        for (JsonElement page : NeroLinkRegistry.snapshot(me, "neroarcade", "wiki", Map.of()).getAsJsonArray("pages")) {
            listed.add(page.getAsJsonObject().get("slug").getAsString());
        }
        // Guards against both sides being empty and matching trivially.
        assertFalse(index.isEmpty());
        assertEquals(index, listed);
    }
}
