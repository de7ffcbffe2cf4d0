package za.co.weldedor.neroarcade.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroarcade.FabricStart;
import za.co.weldedor.neroarcade.TestWorld;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.game.ResolvedGame;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.runtime.Replay;
import za.co.weldedor.neroarcade.runtime.ShippedReplays;

/** {@code /neroarcade gallery build} on the stand-in, with the shipped replays. */
class GalleryCommandsTest {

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
        assertEquals(List.of(Component.translatable("neroarcade.command.gallery.built", chips.size(), replays.size())
                .getString()), source.drainFeedback().stream().map(f -> f.text().getString()).toList());
        // Each chip's stand runs a shipped game using that chip; with the link host, all 16 stand.
        BlockPos origin = world.player.blockPosition();
        Set<String> standing = new HashSet<>();
        for (int i = 0; i < chips.size(); i++) {
            ResolvedGame game = game(world, origin, GalleryLayout.chipCabinets().get(i).lower());
            assertTrue(game.modules(chips.get(i).type()).contains(chips.get(i)), chips.get(i).id().toString());
            standing.add(game.def().id());
        }
        ResolvedGame rally = game(world, origin, GalleryLayout.linkCabinets().get(GalleryLayout.LINK_HOST));
        assertEquals(replays.get(GalleryLayout.LINK_CARTRIDGE).gameDef().id(), rally.def().id());
        assertEquals(4, rally.seats());
        standing.add(rally.def().id());
        assertEquals(replays.values().stream().map(r -> r.gameDef().id()).collect(Collectors.toSet()), standing);
    }

    private static ResolvedGame game(TestWorld world, BlockPos origin, GalleryLayout.Offset at) {
        return ((ArcadeCabinetBlockEntity) world.level.getBlockEntity(origin.offset(at.dx(), at.dy(), at.dz()))).game();
    }
}
