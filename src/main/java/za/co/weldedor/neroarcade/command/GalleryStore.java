package za.co.weldedor.neroarcade.command;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * Persisted record of every gallery build: the cells each build overwrote
 * ({@link Change}s with their before/after states), so a build can be reverted.
 */
public final class GalleryStore extends SavedData {

    /** One overwritten cell: position plus before/placed states. */
    public record Change(long pos, BlockState before, BlockState placed) {
        static final Codec<Change> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(Change::pos),
                BlockState.CODEC.fieldOf("b").forGetter(Change::before),
                BlockState.CODEC.fieldOf("a").forGetter(Change::placed)
        ).apply(i, Change::new));
    }

    /** A built gallery: dimension, origin, overwritten cells and whether its exchange was seeded. */
    public record Gallery(String dimension, long origin, List<Change> changes, boolean exchangeSeeded) {
        static final Codec<Gallery> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("dim").forGetter(Gallery::dimension),
                Codec.LONG.fieldOf("origin").forGetter(Gallery::origin),
                Change.CODEC.listOf().fieldOf("changes").forGetter(Gallery::changes),
                Codec.BOOL.optionalFieldOf("exchange", false).forGetter(Gallery::exchangeSeeded)
        ).apply(i, Gallery::new));

        public Gallery {
            changes = List.copyOf(changes);
        }
    }

    private static final Codec<GalleryStore> CODEC = Gallery.CODEC.listOf()
            .xmap(GalleryStore::new, store -> store.galleries);

    public static final SavedDataType<GalleryStore> TYPE = SavedDataCompat.type(
            Identifier.fromNamespaceAndPath("neroarcade", "gallery"),
            GalleryStore::new, CODEC);

    public static final String RECOVERY_NAME = "neroarcade:gallery";

    private final List<Gallery> galleries;

    public GalleryStore() {
        this(List.of());
    }

    private GalleryStore(List<Gallery> galleries) {
        this.galleries = new ArrayList<>(galleries);
    }

    public static GalleryStore get(MinecraftServer server) {
        // Loaded through the recovery helper rather than read directly.
        return SavedDataRecovery.get(server.overworld(), TYPE, GalleryStore::new, RECOVERY_NAME);
    }

    public List<Gallery> galleries() {
        return List.copyOf(galleries);
    }

    public void add(Gallery gallery) {
        galleries.add(gallery);
        setDirty();
    }

    public void remove(Gallery gallery) {
        if (galleries.remove(gallery)) {
            setDirty();
        }
    }

    /** The gallery whose footprint holds this cell, or whose origin column is within 3 blocks of it. */
    public Optional<Gallery> at(String dimension, int x, int y, int z) {
        for (Gallery g : galleries) {
            if (!g.dimension().equals(dimension)) {
                continue;
            }
            int ox = BlockPos.getX(g.origin());
            int oy = BlockPos.getY(g.origin());
            int oz = BlockPos.getZ(g.origin());
            if (GalleryLayout.inFootprint(x - ox, Math.max(0, y - oy), z - oz)
                    || (x == ox && z == oz && Math.abs(y - oy) <= 3)) {
                return Optional.of(g);
            }
        }
        return Optional.empty();
    }

    /** True when a gallery in this dimension records a change at this cell. */
    public boolean placedAt(String dimension, long pos) {
        for (Gallery g : galleries) {
            if (g.dimension().equals(dimension)) {
                for (Change c : g.changes()) {
                    if (c.pos() == pos) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
