package za.co.weldedor.neroarcade.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.block.ArcadeBlockProperties;
import za.co.weldedor.neroarcade.block.Half;
import za.co.weldedor.neroarcade.cabinet.ArcadeCabinetBlockEntity;
import za.co.weldedor.neroarcade.exchange.ExchangeStore;
import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.item.CartridgeItem;
import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;
import za.co.weldedor.neroarcade.registry.ModBlocks;
import za.co.weldedor.neroarcade.runtime.Replay;
import za.co.weldedor.neroarcade.runtime.ShippedReplays;

/**
 * {@code /neroarcade gallery} &mdash; build and clear the shipped-games
 * showcase hall.
 *
 * <p>One command builds the whole showcase: the hall shell, a chip row whose
 * cabinets each carry a cartridge using that chip, the workshop, and the link
 * row with {@code four_way_rally} in its first cabinet. It then publishes the
 * shipped games to the Exchange.
 *
 * <p>Every block the command touches is recorded together with what it
 * replaced, and building again at the same spot clears the previous gallery
 * first.
 */
public final class GalleryCommands {

    /**
     * The author the gallery's Exchange listings are filed under, so that
     * {@code gallery clear} can withdraw them.
     */
    public static final UUID GALLERY_AUTHOR = ExchangeStore.SHOWCASE_AUTHOR;

    /** How near another player may stand before the command is refused. */
    public static final int OTHERS_RANGE = 96;

    /** Reach around the origin within which dropped items are swept up. */
    public static final int SWEEP_RANGE = 64;

    /** Block update flags for every placement: notify clients only. */
    private static final int FLAGS = Block.UPDATE_CLIENTS;

    private GalleryCommands() {
    }

    // ------------------------------------------------------------------
    // gallery build

    static int build(CommandSourceStack source) {
        ServerPlayer player = requireCreativeAlone(source);
        if (player == null) {
            return 0;
        }
        ServerLevel level = player.level();
        MinecraftServer server = source.getServer();
        String dimension = level.dimension().identifier().toString();
        BlockPos origin = player.blockPosition();

        // Rebuilding over our own gallery restores it first. Any block entity
        // in the volume that the gallery did not place refuses the build
        // before a single block moves.
        GalleryStore store = GalleryStore.get(server);
        // The old gallery is cleared before the occupancy scan so its own block entities are
        // already gone when the volume is checked.
        store.at(dimension, origin.getX(), origin.getY(), origin.getZ()).ifPresent(old -> clear(level, store, old));
        // Block entities recorded by any stored gallery do not count as occupied.
        int occupied = occupied(level, store, dimension, origin);
        if (occupied > 0) {
            source.sendFailure(Component.translatable("neroarcade.command.gallery.occupied", occupied));
            return 0;
        }

        // Every shipped replay must load, or nothing is placed.
        Map<String, Replay> replays = ShippedReplays.all();
        // The counts must match exactly, or the build stops before any block changes.
        if (replays.size() != ShippedReplays.SLUGS.size()) {
            source.sendFailure(Component.translatable("neroarcade.command.gallery.no_replays"));
            return 0;
        }

        Recorder rec = new Recorder(level, origin);
        buildShell(rec);

        // The aisle: one chip per stand, each cabinet loaded with a cartridge
        // that uses that chip and signed with the game's title.
        List<ArcadeModule> chips = chips();
        Map<String, String> cartridgeFor = GalleryLayout.cartridgeFor(
                chips.stream().map(m -> m.id().toString()).toList(), chipSets(replays));
        List<GalleryLayout.ChipCabinet> stands = GalleryLayout.chipCabinets();
        List<BlockPos> cabinets = new ArrayList<>();
        List<String> cabinetSlugs = new ArrayList<>();
        // Chips and stands are paired by index. A chip with no cartridge leaves its stand empty
        // instead of moving the next chip up, and chips past the last stand are dropped.
        for (int i = 0; i < stands.size() && i < chips.size(); i++) {
            ArcadeModule chip = chips.get(i);
            String slug = cartridgeFor.get(chip.id().toString());
            if (slug == null) {
                continue;
            }
            GalleryLayout.ChipCabinet stand = stands.get(i);
            cabinets.add(placeCabinet(rec, stand.lower(), stand.facing()));
            cabinetSlugs.add(slug);
            GameDef def = replays.get(slug).gameDef();
            placeSign(rec, stand.sign(), stand.facing(), chip, def.title());
        }

        buildWorkshop(rec);
        List<BlockPos> linkRow = buildLinkRow(rec);

        // Cartridges go in once every block is placed.
        int running = 0;
        for (int i = 0; i < cabinets.size(); i++) {
            running += insert(level, cabinets.get(i), replays.get(cabinetSlugs.get(i)).gameDef()) ? 1 : 0;
        }
        // The link host's result is not added to running, so the reported count covers the chip
        // aisle only.
        insert(level, linkRow.get(GalleryLayout.LINK_HOST), replays.get("four_way_rally").gameDef());

        List<GameDef> defs = replays.values().stream().map(Replay::gameDef).toList();
        int listed = ExchangeStore.get(server)
                .publishShowcase(server, defs, GALLERY_AUTHOR, "Gallery", System.currentTimeMillis() / 1000L);

        // The gallery is recorded as having seeded the Exchange only when something was listed,
        // and clear relies on that flag.
        store.add(new GalleryStore.Gallery(dimension, origin.asLong(), rec.changes, listed > 0));
        // Discards every dropped item in range, whoever dropped it.
        sweep(level, origin);

        // An effectively final copy, because the message lambda cannot capture running.
        int count = running;
        source.sendSuccess(() -> Component.translatable("neroarcade.command.gallery.built", count, listed), true);
        return 1;
    }

    /** Every registered module, grouped in module type order. */
    static List<ArcadeModule> chips() {
        // The order matters: build pairs this list with the stands by index.
        List<ArcadeModule> out = new ArrayList<>();
        for (ModuleType type : ModuleType.values()) {
            out.addAll(ModuleRegistry.byType(type));
        }
        return out;
    }

    /** The module ids each replay's game uses in its slots, by slug. */
    static Map<String, Set<String>> chipSets(Map<String, Replay> replays) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Replay> e : replays.entrySet()) {
            // A module used in several slots appears once. Insertion order is kept.
            Set<String> ids = new LinkedHashSet<>();
            for (List<SlotEntry> entries : e.getValue().gameDef().slots().values()) {
                entries.forEach(entry -> ids.add(entry.id().toString()));
            }
            out.put(e.getKey(), ids);
        }
        return out;
    }

    // ------------------------------------------------------------------
    // the shell

    private static void buildShell(Recorder rec) {
        BlockState floor = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        BlockState wall = Blocks.DEEPSLATE_TILES.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Every column of the footprint is rewritten from floor to ceiling, air included, so
        // whatever stood inside is replaced and recorded.
        for (int dx = GalleryLayout.MIN_DX; dx <= GalleryLayout.MAX_DX; dx++) {
            for (int dz = GalleryLayout.MIN_DZ; dz <= GalleryLayout.MAX_DZ; dz++) {
                rec.place(new GalleryLayout.Offset(dx, 0, dz),
                        GalleryLayout.stripWindow(dx, dz) ? Blocks.GLASS.defaultBlockState() : floor);
                for (int dy = 1; dy < GalleryLayout.CEILING_DY; dy++) {
                    rec.place(new GalleryLayout.Offset(dx, dy, dz),
                            GalleryLayout.wall(dx, dy, dz) ? wall
                                    : GalleryLayout.dais(dx, dy, dz)
                                            ? Blocks.POLISHED_BLACKSTONE.defaultBlockState() : air);
                }
                rec.place(new GalleryLayout.Offset(dx, GalleryLayout.CEILING_DY, dz), wall);
            }
        }
        // Cables overwrite floor or glass already placed, and Recorder keeps the original state.
        for (GalleryLayout.Cable cable : GalleryLayout.aisleStrip()) {
            rec.place(cable.at(), cable(cable));
        }
        // Invisible light blocks at level 11.
        for (GalleryLayout.Offset light : GalleryLayout.lights()) {
            // Lights replace air written by the shell loop above.
            rec.place(light, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, GalleryLayout.LIGHT_LEVEL));
        }
    }

    /** A two-block cabinet from its lower-block position. */
    private static BlockPos placeCabinet(Recorder rec, GalleryLayout.Offset lower, GalleryLayout.Facing facing) {
        BlockState base = ModBlocks.ARCADE_CABINET.get().defaultBlockState()
                .setValue(ArcadeBlockProperties.FACING, direction(facing));
        rec.place(lower, base.setValue(ArcadeBlockProperties.HALF, Half.LOWER));
        rec.place(new GalleryLayout.Offset(lower.dx(), lower.dy() + 1, lower.dz()),
                base.setValue(ArcadeBlockProperties.HALF, Half.UPPER));
        // The lower half's position, where insert looks up the cabinet block entity.
        return rec.at(lower);
    }

    private static void buildWorkshop(Recorder rec) {
        Direction facing = direction(GalleryLayout.WORKSHOP_FACING);
        rec.place(GalleryLayout.BENCH,
                ModBlocks.GAME_BENCH.get().defaultBlockState().setValue(ArcadeBlockProperties.FACING, facing));
        rec.place(GalleryLayout.DUPLICATOR,
                ModBlocks.CARTRIDGE_DUPLICATOR.get().defaultBlockState()
                        .setValue(ArcadeBlockProperties.FACING, facing));
        BlockState kiosk = ModBlocks.ARCADE_EXCHANGE.get().defaultBlockState()
                .setValue(ArcadeBlockProperties.FACING, facing);
        GalleryLayout.Offset ex = GalleryLayout.EXCHANGE;
        rec.place(ex, kiosk.setValue(ArcadeBlockProperties.HALF, Half.LOWER));
        rec.place(new GalleryLayout.Offset(ex.dx(), ex.dy() + 1, ex.dz()),
                kiosk.setValue(ArcadeBlockProperties.HALF, Half.UPPER));
    }

    private static List<BlockPos> buildLinkRow(Recorder rec) {
        for (GalleryLayout.Cable cable : GalleryLayout.linkCables()) {
            // Link row cables start inactive, overriding the true that cable() sets. Aisle strip
            // cables stay active.
            rec.place(cable.at(), cable(cable).setValue(ArcadeBlockProperties.ACTIVE, false));
        }
        rec.place(GalleryLayout.HUB,
                ModBlocks.LINK_BUS.get().defaultBlockState().setValue(ArcadeBlockProperties.FACING, Direction.SOUTH));
        List<BlockPos> out = new ArrayList<>();
        for (GalleryLayout.Offset lower : GalleryLayout.linkCabinets()) {
            out.add(placeCabinet(rec, lower, GalleryLayout.Facing.SOUTH));
        }
        rec.place(GalleryLayout.MARQUEE,
                ModBlocks.MARQUEE_SCREEN.get().defaultBlockState()
                        .setValue(ArcadeBlockProperties.FACING, Direction.SOUTH)
                        .setValue(ArcadeBlockProperties.SCALE, GalleryLayout.MARQUEE_SCALE));
        return out;
    }

    /** An active link cable connected on exactly the sides the layout gives. */
    private static BlockState cable(GalleryLayout.Cable c) {
        return ModBlocks.LINK_CABLE.get().defaultBlockState()
                .setValue(ArcadeBlockProperties.NORTH, c.north())
                .setValue(ArcadeBlockProperties.SOUTH, c.south())
                .setValue(ArcadeBlockProperties.EAST, c.east())
                .setValue(ArcadeBlockProperties.WEST, c.west())
                .setValue(ArcadeBlockProperties.UP, c.up())
                .setValue(ArcadeBlockProperties.DOWN, c.down())
                .setValue(ArcadeBlockProperties.ACTIVE, true);
    }

    // ------------------------------------------------------------------
    // signs

    /**
     * A waxed, glowing standing sign naming the chip's type, the chip and the
     * game its cabinet loads, drawn in the chip type's colour.
     */
    private static void placeSign(Recorder rec, GalleryLayout.Offset at, GalleryLayout.Facing facing,
            ArcadeModule chip, String title) {
        BlockState sign = Blocks.DARK_OAK_SIGN.defaultBlockState()
                .setValue(StandingSignBlock.ROTATION, RotationSegment.convertToSegment(direction(facing)));
        rec.place(at, sign);
        BlockPos pos = rec.at(at);
        // Without a sign block entity the sign stays blank but is still recorded.
        if (!(rec.level.getBlockEntity(pos) instanceof SignBlockEntity be)) {
            return;
        }
        // Only the low 24 bits of the type colour are used, so an alpha byte is dropped:
        // 0xff3a7bd5 becomes "#3a7bd5".
        String colour = String.format("#%06x", chip.type().colour & 0xffffff);
        ListTag lines = new ListTag();
        // Four lines, the number a sign face holds: the type name after a square mark, the chip
        // name, the game title, and a blank line.
        lines.add(line(null, "\u25A0 ", chip.type().langKey(), colour));
        lines.add(line(chip.langKey(), null, null, colour));
        lines.add(line(null, title, null, "#e8ecf4"));
        lines.add(line(null, "", null, colour));
        CompoundTag text = new CompoundTag();
        text.put("messages", lines);
        // Each line's own colour overrides this base colour.
        text.putString("color", "white");
        text.putBoolean("has_glowing_text", true);
        CompoundTag tag = new CompoundTag();
        tag.put("front_text", text);
        // A copy, so the two faces do not share one tag.
        tag.put("back_text", text.copy());
        tag.putBoolean("is_waxed", true);
        // Problems reading the tag are discarded, not reported.
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, rec.level.registryAccess(), tag));
        be.setChanged();
        // Sends the new text to clients.
        rec.level.sendBlockUpdated(pos, sign, sign, FLAGS);
    }

    /**
     * A text component as the sign stores it: either a translation, or literal
     * text with an optional translated extra, in the given colour.
     */
    private static CompoundTag line(@Nullable String translate, @Nullable String literal,
            @Nullable String extraKey, String colour) {
        CompoundTag c = new CompoundTag();
        c.putString("color", colour);
        // A translation key takes precedence, and the literal and extra are ignored.
        if (translate != null) {
            c.putString("translate", translate);
            return c;
        }
        // A null literal becomes empty text, so "text" is always present.
        c.putString("text", literal == null ? "" : literal);
        if (extraKey != null) {
            CompoundTag extra = new CompoundTag();
            extra.putString("translate", extraKey);
            ListTag list = new ListTag();
            list.add(extra);
            c.put("extra", list);
        }
        return c;
    }

    // ------------------------------------------------------------------
    // loading

    private static boolean insert(ServerLevel level, BlockPos lower, GameDef def) {
        if (!(level.getBlockEntity(lower) instanceof ArcadeCabinetBlockEntity cabinet)) {
            return false;
        }
        try {
            ItemStack stack = CartridgeItem.create(def);
            // Showcase insert, so clear can later discard these with showcaseDiscard.
            return cabinet.showcaseInsert(stack);
        } catch (ValidationError tooLarge) {
            // A cartridge that fails validation is simply not loaded.
            return false;
        }
    }

    // ------------------------------------------------------------------
    // clear

    /** Counts block entities in the gallery volume that the gallery did not place. */
    private static int occupied(ServerLevel level, GalleryStore store, String dimension, BlockPos origin) {
        int n = 0;
        for (int dx = GalleryLayout.MIN_DX; dx <= GalleryLayout.MAX_DX; dx++) {
            for (int dz = GalleryLayout.MIN_DZ; dz <= GalleryLayout.MAX_DZ; dz++) {
                // The scan runs from STRIP_DY to the ceiling, the same columns the shell covers.
                for (int dy = GalleryLayout.STRIP_DY; dy <= GalleryLayout.CEILING_DY; dy++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    BlockEntity be = level.getBlockEntity(pos);
                    if (be != null && !store.placedAt(dimension, pos.asLong())) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    static int clear(CommandSourceStack source) {
        ServerPlayer player = requireCreativeAlone(source);
        if (player == null) {
            return 0;
        }
        ServerLevel level = player.level();
        GalleryStore store = GalleryStore.get(source.getServer());
        BlockPos at = player.blockPosition();
        Optional<GalleryStore.Gallery> gallery = store.at(level.dimension().identifier().toString(),
                at.getX(), at.getY(), at.getZ());
        if (gallery.isEmpty()) {
            source.sendFailure(Component.translatable("neroarcade.command.gallery.nothing_here"));
            return 0;
        }
        int[] result = clear(level, store, gallery.get());
        source.sendSuccess(() -> Component.translatable("neroarcade.command.gallery.cleared",
                result[0], result[1]), true);
        return 1;
    }

    /** @return {@code {blocksRestored, listingsUnpublished}} */
    private static int[] clear(ServerLevel level, GalleryStore store, GalleryStore.Gallery gallery) {
        // Discard the showcase cartridges before any block is restored.
        List<GalleryStore.Change> changes = gallery.changes();
        // This runs while the cabinet block entities still exist. Once their blocks are restored,
        // the cabinets and their cartridges are gone.
        for (GalleryStore.Change change : changes) {
            if (level.getBlockEntity(BlockPos.of(change.pos())) instanceof ArcadeCabinetBlockEntity cabinet) {
                cabinet.showcaseDiscard();
            }
        }

        // Newest first, and only where the block we placed still stands.
        int restored = 0;
        // Walking the list backwards undoes placements in reverse order. Upper halves and overlays
        // go before what lay beneath them.
        for (int i = changes.size() - 1; i >= 0; i--) {
            GalleryStore.Change change = changes.get(i);
            BlockPos pos = BlockPos.of(change.pos());
            // Only the block type is compared, not its properties. A cabinet with changed state
            // still counts, but a block someone has replaced since is left as it is.
            if (level.getBlockState(pos).is(change.placed().getBlock())) {
                level.setBlock(pos, change.before(), FLAGS);
                restored++;
            }
        }

        // Withdraws every listing filed under GALLERY_AUTHOR, and only when this gallery's build
        // listed at least one.
        int unlisted = gallery.exchangeSeeded()
                ? ExchangeStore.get(level.getServer()).unpublishBy(level.getServer(), GALLERY_AUTHOR) : 0;
        store.remove(gallery);
        // Sweeps around the stored origin, not where the player now stands.
        sweep(level, BlockPos.of(gallery.origin()));
        return new int[]{restored, unlisted};
    }

    // ------------------------------------------------------------------

    /**
     * The invoking player, if they are in creative mode with no other player
     * within {@link #OTHERS_RANGE} blocks; otherwise reports why and returns
     * {@code null}.
     */
    @Nullable
    private static ServerPlayer requireCreativeAlone(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("neroarcade.command.gallery.players_only"));
            return null;
        }
        // Instabuild is the creative-mode building ability.
        if (!player.getAbilities().instabuild) {
            source.sendFailure(Component.translatable("neroarcade.command.gallery.creative_only"));
            return null;
        }
        int others = 0;
        // Only players in the same level are counted.
        for (ServerPlayer other : player.level().players()) {
            // Squared distance, so no square root: 96 * 96 = 9216. A player at exactly 96 blocks
            // still counts.
            if (other != player && other.distanceToSqr(player) <= OTHERS_RANGE * (double) OTHERS_RANGE) {
                others++;
            }
        }
        if (others > 0) {
            source.sendFailure(Component.translatable("neroarcade.command.gallery.others_nearby", OTHERS_RANGE));
            return null;
        }
        return player;
    }

    /** Discards dropped items within {@link #SWEEP_RANGE} of the origin. */
    private static void sweep(ServerLevel level, BlockPos origin) {
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                new AABB(origin).inflate(SWEEP_RANGE))) {
            item.discard();
        }
    }

    static Direction direction(GalleryLayout.Facing facing) {
        return switch (facing) {
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
            case EAST -> Direction.EAST;
        };
    }

    /**
     * Records every block the build changes together with what stood there
     * first: a block placed more than once keeps its original
     * {@code before} state.
     */
    private static final class Recorder {
        final ServerLevel level;
        final BlockPos origin;
        final List<GalleryStore.Change> changes = new ArrayList<>();

        Recorder(ServerLevel level, BlockPos origin) {
            this.level = level;
            this.origin = origin;
        }

        BlockPos at(GalleryLayout.Offset o) {
            return origin.offset(o.dx(), o.dy(), o.dz());
        }

        /**
         * Each position keeps one entry holding the state from before the first placement, so
         * clear restores what stood there before the build, not an earlier gallery block.
         */
        void place(GalleryLayout.Offset o, BlockState state) {
            BlockPos pos = at(o);
            BlockState before = level.getBlockState(pos);
            // Block states are shared instances, so == means the same state. Nothing is recorded
            // when nothing changes, and clear never touches such a position.
            if (before == state) {
                return;
            }
            BlockState original = before;
            // Searched newest first. The old entry is removed so the re-added one sits at the end,
            // in the order of its latest placement.
            for (int i = changes.size() - 1; i >= 0; i--) {
                if (changes.get(i).pos() == pos.asLong()) {
                    original = changes.remove(i).before();
                    break;
                }
            }
            level.setBlock(pos, state, FLAGS);
            changes.add(new GalleryStore.Change(pos.asLong(), original, state));
        }
    }
}
