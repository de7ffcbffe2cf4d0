package za.co.weldedor.neroarcade;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import za.co.weldedor.neroarcade.bus.BusRegistry;
import za.co.weldedor.neroarcade.cabinet.AwakeCabinets;
import za.co.weldedor.neroarcade.cabinet.SeatRegistry;
import za.co.weldedor.neroarcade.module.pack.ArcadeModules;
import za.co.weldedor.neroarcade.registry.ModBlockEntities;
import za.co.weldedor.neroarcade.registry.ModBlocks;
import za.co.weldedor.neroarcade.registry.ModDataComponents;
import za.co.weldedor.neroarcade.registry.ModItems;
import za.co.weldedor.neroarcade.registry.ModMenus;
import za.co.weldedor.neroarcade.registry.ModSounds;

/**
 * Test fixture: a stand-in server (world in a temp folder) with its overworld and one logged-in
 * player at the origin, and the mod's modules, items, blocks, block entities, menus and sounds
 * registered the way {@link NeroArcadeCommon#init} registers them.
 */
public final class TestWorld {

    static {
        // Registries are filled once per JVM, in the same order as the common init. Each TestWorld
        // is built fresh on top of them.
        ArcadeModules.init();
        ModDataComponents.init();
        ModItems.init();
        ModBlocks.init();
        ModBlockEntities.init();
        ModMenus.init();
        ModSounds.init();
    }

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    public TestWorld() {
        try {
            // A new temp folder per world, so saved data never carries between tests.
            server = new MinecraftServer(Files.createTempDirectory("neroarcade-test"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        level = server.overworld();
        // A random UUID makes each world's player distinct in the per-player stores.
        player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Tester"));
        server.getPlayerList().addPlayer(player);
        // These server registries are static and outlive a world. Clearing them keeps buses, seats
        // and awake cabinets from an earlier test out.
        BusRegistry.SERVER.clear();
        SeatRegistry.SERVER.clear();
        AwakeCabinets.SERVER.clear();
    }

    /** The player places {@code item} at the empty {@code pos}. */
    public void place(ItemLike item, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // The click targets pos itself with face UP, so the block lands at pos.
        level.useBlock(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /** A right-click on {@code pos} holding {@code held}; sneaking when {@code sneak}. */
    public InteractionResult use(BlockPos pos, ItemStack held, boolean sneak) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.setShiftKeyDown(sneak);
        try {
            return level.useBlock(player, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        } finally {
            // Sneak is reset in finally, so a throwing use leaves the player standing for later
            // calls.
            player.setShiftKeyDown(false);
        }
    }

    public void tick(int ticks) {
        // One server tick per count. Zero or a negative count ticks nothing.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
        }
    }
}
