/*
 * Runs one coin-op round on a TestHost whose config turns coinOp on. Bob gets 15 coins and uses
 * the cabinet. He is seated and left with 5, so the price is 10. He then leaves and tries again
 * with 5, fewer than the price. He is not seated, keeps his 5 coins, and sees the coin_op message
 * on his action bar.
 */
package za.co.weldedor.neroarcade.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.TestHost;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;
import za.co.weldedor.neroeconomy.api.SiblingEconomy;

/** Coin-op seats paid through NeroEconomy, with {@code economy.coinOp = true}, on the stand-in host under Fabric. */
class CoinOpTest {

    @Test
    void aSeatIsChargedThePriceAndRefusedToAPlayerWhoCannotPay() throws Exception {
        TestHost host = new TestHost("fabric", "economy.coinOp = true\n");
        host.run("place arcade_cabinet 0 64 0 south");
        host.insert("0 64 0", CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384)));
        host.run("player Bob");
        host.run("tp 0.5 64 1.5");
        host.run("coins Bob 15");

        host.run("use 0 64 0");
        host.run("tick 5");
        assertTrue(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent(), host::said);
        // 15 - 5 = 10 coins were charged for the seat.
        assertEquals(5, SiblingEconomy.balance(host.player().getUUID()));

        host.run("esc");
        host.run("tick 2");
        host.said();
        host.run("use 0 64 0");
        assertFalse(SeatRegistry.SERVER.seatOf(host.player().getUUID()).isPresent());
        // Still 5: a refused seat takes nothing from the balance.
        assertEquals(5, SiblingEconomy.balance(host.player().getUUID()));
        String said = host.said();
        assertTrue(said.contains("[action bar Bob] " + Component.translatable("neroarcade.cabinet.msg.coin_op").getString()),
                said);
    }
}
