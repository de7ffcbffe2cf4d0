/*
 * Checks the gallery build and clear commands against a fresh TestWorld. Build must report one
 * line with the chip and replay counts. Its chip cabinets and link host must between them run the
 * game of every shipped replay. Clear must put a box around the hall back exactly as it was,
 * remove the gallery author's exchange listings, and fail when run a second time. The helpers run
 * a command and collect its feedback, snapshot the block states of that box, and read the game
 * held by a cabinet block entity at a layout offset. Each test builds its own world, so only the
 * FabricStart setup is shared.
 */
package za.co.weldedor.neroarcade.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.FabricStart;
import za.co.weldedor.neroarcade.TestWorld;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.exchange.ExchangeStore;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.runtime.Replay;
import za.co.weldedor.neroarcade.runtime.ShippedReplays;

/** {@code /neroarcade gallery build} and {@code clear} on the stand-in, with the shipped replays. */
class GalleryCommandsTest {

    /**
     * Runs once for the class, before any test, because every command here goes through
     * FabricStart.COMMANDS.
     */
    @BeforeAll
    static void start() {
        FabricStart.start();
    }

    @Test
    void buildPlacesTheHallWithEveryShippedReplay() throws CommandSyntaxException {
        TestWorld world = new TestWorld();
        world.player.getAbilities().instabuild = true;
        CommandSourceStack source = world.player.createCommandSourceStack();
        FabricStart.COMMANDS.execute("neroarcade gallery build", source);

        Map<String, Replay> replays = ShippedReplays.all();
        List<ArcadeModule> chips = GalleryCommands.chips();
        // The feedback must be exactly one line: the built message, with the chip count and the
        // replay count as its arguments, in that order.
        assertEquals(List.of(Component.translatable("neroarcade.command.gallery.built", chips.size(), replays.size())
                .getString()), source.drainFeedback().stream().map(f -> f.text().getString()).toList());
        // Each chip's stand runs a shipped game using that chip; with the link host, all 16 stand.
        BlockPos origin = world.player.blockPosition();
        // The ids are gathered into a set and compared against the set of shipped game ids at the
        // end, so two stands running the same game count once, but every shipped replay must be
        // reached by at least one stand.
        Set<String> standing = new HashSet<>();
        for (int i = 0; i < chips.size(); i++) {
            // Chips and chip cabinets are paired by index, so both lists must keep the same order.
            ResolvedGame game = game(world, origin, GalleryLayout.chipCabinets().get(i).lower());
            // The chip's id is the failure message, naming which chip's stand is wrong.
            assertTrue(game.modules(chips.get(i).type()).contains(chips.get(i)), chips.get(i).id().toString());
            standing.add(game.def().id());
        }
        // The link host cabinet must run the link cartridge's game with four seats, and its id
        // joins the chip stands' ids.
        ResolvedGame rally = game(world, origin, GalleryLayout.linkCabinets().get(GalleryLayout.LINK_HOST));
        assertEquals(replays.get(GalleryLayout.LINK_CARTRIDGE).gameDef().id(), rally.def().id());
        assertEquals(4, rally.seats());
        standing.add(rally.def().id());
        assertEquals(replays.values().stream().map(r -> r.gameDef().id()).collect(Collectors.toSet()), standing);
    }

    @Test
    void clearRestoresWhatBuildReplacedAndUnlistsTheGamesThenFindsNothingToClear() throws CommandSyntaxException {
        TestWorld world = new TestWorld();
        world.player.getAbilities().instabuild = true;
        BlockPos origin = world.player.blockPosition();
        // Glass at offset (3, 0, -20) and polished blackstone on the first chip cabinet's spot lie
        // inside the snapshot box. Build replaces them, so clear has to restore these blocks
        // rather than leave air.
        world.level.setBlock(origin.offset(3, 0, -20), Blocks.GLASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        GalleryLayout.Offset cabinet = GalleryLayout.chipCabinets().get(0).lower();
        world.level.setBlock(origin.offset(cabinet.dx(), cabinet.dy(), cabinet.dz()),
                Blocks.POLISHED_BLACKSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Taken after those two placements, so they are part of what clear must bring back.
        Map<BlockPos, BlockState> before = hall(world, origin);
        ExchangeStore exchange = ExchangeStore.get(world.server);

        run(world, "neroarcade gallery build");
        int listed = exchange.listingsBy(GalleryCommands.GALLERY_AUTHOR).size();
        Map<BlockPos, BlockState> built = hall(world, origin);
        // Block states are compared by reference, which works because Minecraft keeps one shared
        // instance per block state.
        long replaced = before.keySet().stream().filter(pos -> before.get(pos) != built.get(pos)).count();
        assertTrue(listed > 0 && replaced > 0);

        // Clear reports how many blocks it restored and how many listings it removed. The count
        // here only covers this box, so the check holds only while build changes nothing outside
        // it.
        assertEquals(List.of(Component.translatable("neroarcade.command.gallery.cleared", replaced, listed).getString()),
                run(world, "neroarcade gallery clear"));
        assertEquals(before, hall(world, origin));
        assertTrue(exchange.listingsBy(GalleryCommands.GALLERY_AUTHOR).isEmpty());
        // With nothing left to clear, the command fails with the nothing_here message, which run
        // marks with its failure prefix.
        assertEquals(List.of("failure: " + Component.translatable("neroarcade.command.gallery.nothing_here").getString()),
                run(world, "neroarcade gallery clear"));
    }

    /** Runs a command as the world's player; its feedback lines, failures marked. */
    private static List<String> run(TestWorld world, String command) throws CommandSyntaxException {
        CommandSourceStack source = world.player.createCommandSourceStack();
        FabricStart.COMMANDS.execute(command, source);
        // Each feedback line is prefixed with "failure: " when it was sent as a failure, so tests
        // can tell failures from replies in a plain string list.
        return source.drainFeedback().stream().map(f -> (f.failure() ? "failure: " : "") + f.text().getString()).toList();
    }

    /** The block states of a box around the hall, a margin wider than {@link GalleryLayout#inFootprint}. */
    private static Map<BlockPos, BlockState> hall(TestWorld world, BlockPos origin) {
        Map<BlockPos, BlockState> out = new HashMap<>();
        // The box spans dx -9..9, dy -2..8 and dz -33..1, which is 19 × 11 × 35 = 7315 positions.
        for (int dx = -9; dx <= 9; dx++) {
            for (int dy = -2; dy <= 8; dy++) {
                for (int dz = -33; dz <= 1; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    out.put(pos, world.level.getBlockState(pos));
                }
            }
        }
        return out;
    }

    private static ResolvedGame game(TestWorld world, BlockPos origin, GalleryLayout.Offset at) {
        // If no cabinet block entity stands at the offset, the cast or the call throws and the
        // test fails.
        return ((ArcadeCabinetBlockEntity) world.level.getBlockEntity(origin.offset(at.dx(), at.dy(), at.dz()))).game();
    }
}
