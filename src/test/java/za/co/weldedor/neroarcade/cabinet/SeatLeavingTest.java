package za.co.weldedor.neroarcade.cabinet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import standin.Host;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;

/** A seated player leaves a cabinet without pressing ESC, on the stand-in host under Fabric. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SeatLeavingTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;

    @BeforeAll
    void start() throws Exception {
        Path run = Files.createTempDirectory("neroarcade-seat");
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/neroarcade.toml"), "telemetryEnabled = false\n");
        host = new Host("fabric", run, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.run("place arcade_cabinet 0 64 0 south");
        host.player().setItemInHand(InteractionHand.MAIN_HAND,
                CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384)));
        host.run("use 0 64 0");
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    private String said() {
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    private ArcadeCabinetBlockEntity cabinet() {
        return (ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(AT);
    }

    /** The current player steps up to the cabinet and sits down; returns their id. */
    private UUID sit() {
        host.run("tp 0.5 64 1.5");
        host.run("use 0 64 0");
        host.run("tick 5");
        UUID me = host.player().getUUID();
        assertEquals(me, cabinet().heldSeat() == null ? null : cabinet().heldSeat().playerUuid, this::said);
        return me;
    }

    @Test
    void walkingOutOfRangeOrLoggingOutFreesTheCabinet() {
        UUID dev = sit();
        said();
        host.run("tp 0.5 64 8.5");
        host.run("tick 10");
        assertNull(cabinet().heldSeat());
        assertFalse(SeatRegistry.SERVER.seatOf(dev).isPresent());
        assertTrue(said().contains("[action bar Dev] "
                + Component.translatable(DropReason.RANGE.langKey()).getString()));

        host.run("player Bob");
        UUID bob = sit();
        host.run("logout Bob");
        assertNull(cabinet().heldSeat(), this::said);
        assertFalse(SeatRegistry.SERVER.seatOf(bob).isPresent());
    }
}
