// Stand-in for Minecraft's Level: block states and block entities by position, entities, sounds played, tickers,
// and the placement/use/break flow that calls the blocks' hooks.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Level {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    private static final int MIN_Y = -64, MAX_Y = 320;

    /** A sound some code played here; the host reads and clears {@link #playedSounds()}. */
    public record PlayedSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return clientSide; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public @Nullable MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    /** Every chunk is loaded in the stand-in; only the world border (30M blocks) bounds it. */
    public boolean isLoaded(BlockPos pos) {
        return Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    private boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Host-facing: every block entity in the level. */
    public Collection<BlockEntity> blockEntities() { return blockEntities.values(); }

    /** Host-facing: every entity other than players. */
    public List<Entity> entities() { return entities; }

    /**
     * Sets a state the way Minecraft does: when the block changes, the old block entity gets
     * {@code preRemoveSideEffects} then {@code setRemoved}, and with {@link Block#UPDATE_NEIGHBORS} the old state
     * {@code affectNeighborsAfterRemoval};
     * the new state gets {@code onPlace}; an {@link EntityBlock} gets its block entity (created, or given the new state);
     * flag {@link Block#UPDATE_CLIENTS} sends a block update, {@link Block#UPDATE_NEIGHBORS} calls the neighbours' {@code neighborChanged}.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos) || !isLoaded(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        boolean sameBlock = old.is(state.getBlock());
        if (!sameBlock) {
            BlockEntity oldBe = blockEntities.get(pos);
            if (oldBe != null) {
                if (!clientSide) oldBe.preRemoveSideEffects(pos, old);
                removeBlockEntity(pos);
            }
            if (this instanceof ServerLevel server && (flags & Block.UPDATE_NEIGHBORS) != 0) old.affectNeighborsAfterRemoval(server, pos, false);
        }
        if (getBlockState(pos) != state) return true;
        if (!clientSide) state.onPlace(this, pos, old, false);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
                updateTicker(be);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Removes the block, first dropping its item when {@code drop} (the stand-in's loot: a block drops its block item). */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) dropResources(state, pos);
        return removeBlock(pos, false);
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        updateTicker(be);
    }

    private void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        tickers.remove(pos);
        if (be != null) be.setRemoved();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void updateTicker(T be) {
        BlockEntityTicker<T> ticker = be.getBlockState().getTicker(this, (BlockEntityType<T>) be.getType());
        if (ticker == null) tickers.remove(be.getBlockPos());
        else tickers.put(be.getBlockPos(), () -> {
            if (!be.isRemoved()) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
        });
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState state = getBlockState(n);
            if (!state.isAir()) state.handleNeighborChanged(this, n, block, null, false);
        }
    }

    /** Records that clients should be sent this block (and its block entity's update packet); the host drains it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    public Set<BlockPos> blockUpdates() { return blockUpdates; }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(player, pos.immutable(), sound, source, volume, pitch));
    }

    public List<PlayedSound> playedSounds() { return sounds; }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** Entities (players included) of the class whose position is inside the box. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(players());
        for (Entity e : all) if (type.isInstance(e) && !e.isRemoved() && box.contains(e.position())) out.add(type.cast(e));
        return out;
    }

    public List<? extends Player> players() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    /** One tick: game time, then every ticking block entity, then removed entities are dropped. */
    public void tick() {
        gameTime++;
        for (Runnable ticker : List.copyOf(tickers.values())) ticker.run();
        entities.removeIf(Entity::isRemoved);
    }

    /**
     * A player's right-click on a block face, as Minecraft runs it: unless sneaking with an item, the block's
     * {@code useItemOn}, and on {@code TRY_WITH_EMPTY_HAND} (main hand) its {@code useWithoutItem}; if neither
     * took the action, the held item's {@code useOn} (which is how a block item places its block).
     */
    public InteractionResult useBlock(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
                face.getStepZ() * 0.5), face, pos, false);
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = getBlockState(pos);
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) {
            InteractionResult result = state.useItemOn(stack, this, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(this, player, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * A player's break: {@code playerWillDestroy}, removal (block-entity side effects, {@code affectNeighborsAfterRemoval},
     * neighbours notified), then, outside creative, the block's item dropped.
     */
    public boolean breakBlock(Player player, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockState destroyed = state.getBlock().playerWillDestroy(this, pos, state, player);
        boolean removed = removeBlock(pos, false);
        if (removed && !player.isCreative()) dropResources(destroyed, pos);
        return removed;
    }

    private void dropResources(BlockState state, BlockPos pos) {
        Item item = state.getBlock().asItem();
        if (item != null) Containers.dropItemStack(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item));
    }
}
