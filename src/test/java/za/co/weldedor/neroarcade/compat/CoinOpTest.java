package za.co.weldedor.neroarcade.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Host;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/** Coin-op seats paid through NeroEconomy, with {@code economy.coinOp = true}, on the stand-in host under Fabric. */
class CoinOpTest {

    @Test
    void aSeatIsChargedThePriceAndRefusedToAPlayerWhoCannotPay() throws Exception {
        Path run = Files.createTempDirectory("neroarcade-coinop");
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/neroarcade.toml"), "telemetryEnabled = false\neconomy.coinOp = true\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Host host = new Host("fabric", run, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.run("place arcade_cabinet 0 64 0 south");
        host.player().setItemInHand(InteractionHand.MAIN_HAND,
                CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384)));
        host.run("use 0 64 0");
        host.run("player Bob");
        host.run("tp 0.5 64 1.5");
        host.run("coins Bob 15");

        host.run("use 0 64 0");
        host.run("tick 5");
        assertTrue(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent(), out::toString);
        assertEquals(5, SiblingEconomy.balance(host.player().getUUID()));

        host.run("esc");
        host.run("tick 2");
        out.reset();
        host.run("use 0 64 0");
        assertFalse(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());
        assertEquals(5, SiblingEconomy.balance(host.player().getUUID()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains(
                "[action bar Bob] " + Component.translatable("neroarcade.cabinet.msg.coin_op").getString()), out::toString);
    }
}
