/*
 * Drives the exchange kiosk the way two clients would. The constructor places a kiosk, opens it
 * for the author and for a second player, and points Wire at this world's server. act sends one
 * ExchangeActionPayload as a chosen player through Services.NETWORK and delivers it to the server.
 * It then decodes every server-to-client packet addressed to that player through the payload
 * registry and returns the last page. Tests check the status key and kind on those pages and read
 * listings straight from ExchangeStore. JUnit makes a new instance for each test, so every test
 * gets its own world and kiosk.
 */
package za.co.weldedor.neroarcade.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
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
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.network.ExchangeActionPayload;
import za.co.weldedor.neroarcade.network.ExchangeActionPayload.Op;
import za.co.weldedor.neroarcade.network.ExchangePagePayload;
import za.co.weldedor.neroarcade.platform.Services;
import za.co.weldedor.neroarcade.registry.ModItems;

/** The Arcade Exchange kiosk: two players at one kiosk, their actions sent as bytes, the pages read back as bytes. */
class ExchangeKioskTest {

    private final TestWorld world = new TestWorld();
    private final BlockPos kiosk = new BlockPos(0, 0, 0);
    private final ServerPlayer author = world.player;
    /**
     * A second player on the same level with a random UUID, so it never matches the author UUID
     * written into authorsCartridge.
     */
    private final ServerPlayer other = new ServerPlayer(world.level, new GameProfile(UUID.randomUUID(), "Other"));

    @BeforeAll
    static void start() {
        FabricStart.start();
    }

    ExchangeKioskTest() {
        world.server.getPlayerList().addPlayer(other);
        // Wire.server is static, so each instance points it at its own server before any action is
        // delivered.
        Wire.server = world.server;
        world.place(ModItems.ARCADE_EXCHANGE.get(), kiosk);
        // The author opens the kiosk with an empty hand and the other player opens it through
        // useBlock. After this, each player's containerMenu is the kiosk menu that menu() casts
        // to.
        world.use(kiosk, ItemStack.EMPTY, false);
        world.level.useBlock(other, InteractionHand.MAIN_HAND, kiosk, Direction.NORTH);
    }

    /** A cartridge whose author is {@link #author}. */
    private ItemStack authorsCartridge() throws Exception {
        // The author field is filled with the author player's UUID, which is what lets PUBLISH
        // succeed for the author and be refused for the other player.
        return CartridgeItem.create(CartridgeValidator.decodeJson("""
                {"schema": 1, "id": "kioskcartabcdefg", "title": "Kiosk Cart", "author": "%s", "lineage": [],
                 "slots": {}, "created_at": 0, "revision": 1}""".formatted(author.getUUID()), 16384));
    }

    private static ExchangeMenu menu(ServerPlayer player) {
        // Throws ClassCastException if the player's open menu is not the kiosk's.
        return (ExchangeMenu) player.containerMenu;
    }

    /** The client's kiosk action from {@code player}, over the wire; returns the last page the player got back. */
    private ExchangePagePayload act(ServerPlayer player, Op op, int listingId) {
        // Marks which player the next client-side send comes from.
        Wire.clientPlayer = player.getUUID();
        Services.NETWORK.sendToServer(new ExchangeActionPayload(op, listingId, 0));
        Wire.TO_SERVER.deliver();
        List<ExchangePagePayload> pages = new ArrayList<>();
        // The receiver keeps only packets for this player. Those for the other player, who also
        // has the kiosk open, are dropped.
        Wire.TO_CLIENT.receiver(packet -> {
            if (packet.player().equals(player.getUUID())) {
                pages.add((ExchangePagePayload) PayloadTypeRegistry.playS2C().decode(packet.id(), packet.bytes()));
            }
        });
        Wire.TO_CLIENT.deliver();
        // At least one page must have come back for the player, otherwise get(-1) throws.
        return pages.get(pages.size() - 1);
    }

    private static void assertStatus(String key, int kind, ExchangePagePayload page) {
        // Key and kind are compared as one list, so a failure shows both values together.
        assertEquals(List.of(key, kind), List.of(page.statusKey(), page.statusKind()));
    }

    private Listing onlyListing() {
        List<Listing> listed = ExchangeStore.get(world.server).browse();
        // Every test here publishes one cartridge, so the store must hold exactly one listing.
        assertEquals(1, listed.size());
        return listed.get(0);
    }

    @Test
    void aPublishedGameIsDownloadedOntoABlankAndHeartedByAnotherPlayer() throws Exception {
        menu(author).tray().setItem(0, authorsCartridge());
        ExchangePagePayload published = act(author, Op.PUBLISH, 0);

        assertStatus("neroarcade.exchange.ok.published", ExchangePagePayload.STATUS_OK, published);
        Listing listing = onlyListing();
        assertEquals(List.of("kioskcartabcdefg", author.getUUID()), List.of(listing.cartridgeId(), listing.authorUuid()));
        // The page answering the publish must list exactly the new listing and nothing else.
        assertEquals(List.of(listing.listingId()), published.rows().stream().map(ExchangePagePayload.Row::id).toList());

        // Downloading needs a blank cartridge in the tray. Afterwards the same slot must hold a
        // written cartridge.
        menu(other).tray().setItem(0, new ItemStack(ModItems.BLANK_CARTRIDGE.get()));
        assertStatus("neroarcade.exchange.ok.downloaded", ExchangePagePayload.STATUS_OK,
                act(other, Op.DOWNLOAD, listing.listingId()));
        ItemStack copy = menu(other).tray().getItem(0);
        assertTrue(copy.is(ModItems.CARTRIDGE.get()));
        // The copy's stored game, decoded, must equal the listing's game definition.
        assertEquals(listing.gameDef(), CartridgeItem.storedOf(copy).decode());

        ExchangePagePayload hearted = act(other, Op.HEART, listing.listingId());
        assertStatus("neroarcade.exchange.ok.hearted", ExchangePagePayload.STATUS_OK, hearted);
        assertEquals(1, onlyListing().hearts());
        // The row shows one heart, and its flags equal ROW_HEARTED alone, so no other flag bit may
        // be set for the other player.
        assertEquals(List.of(1, ExchangePagePayload.ROW_HEARTED),
                List.of(hearted.rows().get(0).hearts(), hearted.rows().get(0).flags()));
    }

    @Test
    void theKioskRefusesHeartingYourOwnAndPublishingOrUnpublishingAnothersGame() throws Exception {
        menu(author).tray().setItem(0, authorsCartridge());
        act(author, Op.PUBLISH, 0);
        int id = onlyListing().listingId();

        // A heart on one's own listing is denied with OWN_HEART, and the heart count stays at 0.
        assertStatus(ExchangeRules.OWN_HEART, ExchangePagePayload.STATUS_DENY, act(author, Op.HEART, id));
        assertEquals(0, onlyListing().hearts());

        // The other player holds a copy of the author's cartridge, so publishing it is refused as
        // NOT_YOURS.
        menu(other).tray().setItem(0, authorsCartridge());
        assertStatus(ExchangeRules.NOT_YOURS, ExchangePagePayload.STATUS_DENY, act(other, Op.PUBLISH, 0));
        assertStatus(ExchangeRules.UNPUBLISH_NOT_YOURS, ExchangePagePayload.STATUS_DENY, act(other, Op.UNPUBLISH, id));
        // The denied unpublish left the listing with its author.
        assertEquals(author.getUUID(), onlyListing().authorUuid());
    }
}
