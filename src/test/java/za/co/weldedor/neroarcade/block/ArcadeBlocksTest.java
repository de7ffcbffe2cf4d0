/*
 * Exercises the mod's blocks on a fresh TestWorld per test. The bench saves its draft onto a
 * blank, and the cabinet takes a cartridge in and ejects it. The cabinet refuses a blank, the
 * duplicator copies over a fixed number of ticks, and the two-block cabinet breaks as one. A cable
 * joins a hub to a cabinet, and a chip returned to a full inventory drops. Bench edits go straight
 * to BenchActions.handle instead of over the network.
 */
package za.co.weldedor.neroarcade.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.TestWorld;
import za.co.weldedor.neroarcade.bench.BenchActions;
import za.co.weldedor.neroarcade.bench.BenchSlots;
import za.co.weldedor.neroarcade.bench.GameBenchMenu;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.duplicator.CartridgeDuplicatorBlockEntity;
import za.co.weldedor.neroarcade.duplicator.DuplicatorMenu;
import za.co.weldedor.neroarcade.game.CartridgeValidator;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.item.ModuleChips;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.network.BenchEditPayload;
import za.co.weldedor.neroarcade.registry.ModBlocks;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.runtime.ArcadeRuntimeTest;

/** The mod's blocks placed, used, ticked and broken on the stand-in level by a player. */
class ArcadeBlocksTest {

    private final TestWorld world = new TestWorld();
    private final ServerPlayer player = world.player;

    /**
     * A valid cartridge built from the runtime test's default JSON.
     */
    private static ItemStack cartridge() throws Exception {
        return CartridgeItem.create(CartridgeValidator.decodeJson(ArcadeRuntimeTest.cartridge(""), 16384));
    }

    private static ItemStack blanks(int count) {
        return new ItemStack(ModItems.BLANK_CARTRIDGE.get(), count);
    }

    /**
     * Item entities within three blocks of pos in every direction.
     */
    private List<ItemEntity> dropsNear(BlockPos pos) {
        return world.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3));
    }

    /** Asserts the player's last message is the action-bar line {@code key}. */
    private void assertOverlay(String key) {
        // Every pending message is drained and only the last one is checked; with no messages the
        // get throws and the test fails.
        List<ServerPlayer.Message> messages = player.drainMessages();
        ServerPlayer.Message last = messages.get(messages.size() - 1);
        assertTrue(last.actionBar());
        assertEquals(Component.translatable(key).getString(), last.text().getString());
    }

    /**
     * The tray holds one blank. Setting the title and then saving turns that blank into a
     * cartridge carrying the title.
     */
    @Test
    void aBenchSavesItsDraftOntoABlank() {
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.GAME_BENCH.get(), at);
        world.use(at, ItemStack.EMPTY, false);
        GameBenchMenu menu = (GameBenchMenu) player.containerMenu;
        menu.container().setItem(BenchSlots.TRAY, blanks(1));

        BenchActions.handle(new BenchEditPayload(at, BenchEditPayload.Op.SET_TITLE, 0, 0, "", 0, false, "Bench Run"),
                player);
        BenchActions.handle(BenchEditPayload.action(at, BenchEditPayload.Op.SAVE), player);

        ItemStack tray = menu.container().getItem(BenchSlots.TRAY);
        assertTrue(tray.is(ModItems.CARTRIDGE.get()));
        assertEquals("Bench Run", CartridgeItem.storedOf(tray).rawTitle());
    }

    @Test
    void aCabinetTakesACartridgeInAndGivesItBack() throws Exception {
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.ARCADE_CABINET.get(), at);
        ArcadeCabinetBlockEntity cabinet = (ArcadeCabinetBlockEntity) world.level.getBlockEntity(at);
        ItemStack held = cartridge();

        // The cartridge goes in through the upper block, and the held stack is consumed.
        world.use(at.above(), held, false);
        assertTrue(cabinet.hasCartridge());
        assertTrue(held.isEmpty());
        // Two ticks let the block state's status catch up to READY.
        world.tick(2);
        assertEquals(CabinetStatus.READY, world.level.getBlockState(at).getValue(ArcadeBlockProperties.STATUS));

        // A sneaking right-click with an empty hand ejects the cartridge into inventory slot 0,
        // with an action-bar message.
        world.use(at, ItemStack.EMPTY, true);
        assertFalse(cabinet.hasCartridge());
        assertTrue(player.getInventory().getItem(0).is(ModItems.CARTRIDGE.get()));
        assertOverlay("neroarcade.cabinet.msg.ejected");
    }

    @Test
    void aBlankCartridgeIsRefusedAtACabinet() {
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.ARCADE_CABINET.get(), at);
        ItemStack held = blanks(3);

        world.use(at, held, false);

        assertFalse(((ArcadeCabinetBlockEntity) world.level.getBlockEntity(at)).hasCartridge());
        // The refused blanks stay in hand: the count remains 3.
        assertEquals(3, held.getCount());
        assertOverlay("neroarcade.cabinet.msg.blank");
    }

    @Test
    void theDuplicatorCopiesACartridgeOntoABlank() throws Exception {
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.CARTRIDGE_DUPLICATOR.get(), at);
        world.use(at, ItemStack.EMPTY, false);
        DuplicatorMenu menu = (DuplicatorMenu) player.containerMenu;
        ItemStack original = cartridge();
        player.getInventory().setItem(0, original.copy());
        player.getInventory().setItem(1, blanks(2));
        // Offsets 27 and 28 past the menu's player-inventory start are where the test has put
        // inventory slots 0 and 1. Shift-moving them puts the cartridge and both blanks into the
        // duplicator.
        menu.quickMoveStack(player, DuplicatorMenu.PLAYER_INVENTORY_START + 27);
        menu.quickMoveStack(player, DuplicatorMenu.PLAYER_INVENTORY_START + 28);
        CartridgeDuplicatorBlockEntity duplicator = (CartridgeDuplicatorBlockEntity) world.level.getBlockEntity(at);

        // One tick short of COPY_TICKS the block is still copying and the output is empty. The
        // next tick finishes the copy.
        world.tick(CartridgeDuplicatorBlockEntity.COPY_TICKS - 1);
        assertTrue(world.level.getBlockState(at).getValue(ArcadeBlockProperties.COPYING));
        assertTrue(duplicator.inventory().getItem(CartridgeDuplicatorBlockEntity.OUTPUT).isEmpty());
        world.tick(1);

        ItemStack copy = duplicator.inventory().getItem(CartridgeDuplicatorBlockEntity.OUTPUT);
        assertTrue(ItemStack.isSameItemSameComponents(original, copy));
        // The copy used one of the two blanks, leaving 1.
        assertEquals(1, duplicator.inventory().getItem(CartridgeDuplicatorBlockEntity.BLANK).getCount());
        assertFalse(world.level.getBlockState(at).getValue(ArcadeBlockProperties.COPYING));
    }

    @Test
    void breakingEitherHalfRemovesBothAndDropsTheCartridge() throws Exception {
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.ARCADE_CABINET.get(), at);
        // Placing the cabinet also fills the block above with the cabinet block.
        assertEquals(ModBlocks.ARCADE_CABINET.get(), world.level.getBlockState(at.above()).getBlock());
        world.use(at, cartridge(), false);

        // Breaking the upper half must clear both halves and drop the inserted cartridge.
        world.level.breakBlock(player, at.above());

        assertTrue(world.level.getBlockState(at).isAir());
        assertTrue(world.level.getBlockState(at.above()).isAir());
        assertTrue(dropsNear(at).stream().anyMatch(e -> e.getItem().is(ModItems.CARTRIDGE.get())));
    }

    @Test
    void aCablePlacedBetweenAHubAndACabinetJoinsThem() {
        // Hub at (1,0,1), cable spot at (2,0,1), cabinet at (3,0,1). Before the cable exists the
        // cabinet's bus id is 0.
        BlockPos hub = new BlockPos(1, 0, 1);
        BlockPos cable = hub.relative(Direction.EAST);
        BlockPos cabinetAt = cable.relative(Direction.EAST);
        world.place(ModItems.LINK_BUS.get(), hub);
        world.place(ModItems.ARCADE_CABINET.get(), cabinetAt);
        world.tick(1);
        ArcadeCabinetBlockEntity cabinet = (ArcadeCabinetBlockEntity) world.level.getBlockEntity(cabinetAt);
        assertEquals(0L, cabinet.busId());

        world.place(ModItems.LINK_CABLE.get(), cable);
        world.tick(1);

        // The cable connects on both sides, and after a tick the cabinet takes the hub's packed
        // position as its bus id.
        assertTrue(world.level.getBlockState(cable).getValue(ArcadeBlockProperties.WEST));
        assertTrue(world.level.getBlockState(cable).getValue(ArcadeBlockProperties.EAST));
        assertEquals(hub.asLong(), cabinet.busId());
    }

    @Test
    void aChipHandedBackToAFullInventoryDrops() throws Exception {
        BlockPos at = new BlockPos(0, 0, 0);
        world.place(ModItems.GAME_BENCH.get(), at);
        world.use(at, ItemStack.EMPTY, false);
        GameBenchMenu menu = (GameBenchMenu) player.containerMenu;
        // Bench slot 0 gets a chip for the first module of the type that slot takes, and the tray
        // gets a cartridge.
        menu.container().setItem(0, ModuleChips.stackFor(ModuleRegistry.byType(BenchSlots.typeAt(0)).get(0)));
        menu.container().setItem(BenchSlots.TRAY, cartridge());
        // Every inventory slot is filled with a full stack of blank chips, so no room is left.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            player.getInventory().setItem(slot, new ItemStack(ModItems.BLANK_CHIP.get(), 64));
        }

        // Loading hands the slot's chip back; with nowhere to put it, it must drop near the bench.
        BenchActions.handle(BenchEditPayload.action(at, BenchEditPayload.Op.LOAD), player);

        assertTrue(dropsNear(at).stream().anyMatch(e -> e.getItem().is(ModItems.MODULE_CHIP.get())));
    }
}
