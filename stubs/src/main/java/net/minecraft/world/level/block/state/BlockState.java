// Stand-in for Minecraft's BlockState: one shared combination of a block's property values; entry point for the block's hooks.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

public final class BlockState {
    private record Form(Identifier name, Map<String, String> properties) {}

    private static final Codec<Form> FORM_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(Form::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Form::properties)
    ).apply(i, Form::new));

    /** {Name: block id, Properties: {name: value}}, as Minecraft saves states. */
    public static final Codec<BlockState> CODEC = FORM_CODEC.comapFlatMap(BlockState::fromForm, BlockState::toForm);

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    /**
     * True only for the AIR block; in Minecraft cave air and void air also count as air.
     */
    public boolean isAir() { return block == Blocks.AIR; }

    /**
     * Ignores the context; Minecraft also refuses the replacement when the held item is this
     * block's own item.
     */
    public boolean canBeReplaced(BlockPlaceContext context) { return block.properties.replaceable; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(v);
    }

    /** The shared state that differs from this one in {@code property} only. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (old.equals(value)) return this;
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return block.getStateDefinition().stateOf(next);
    }

    public int getLightEmission() { return block.properties.lightEmission.applyAsInt(this); }

    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockEntityType<T> type) {
        return block instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, this, type) : null;
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        block.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        block.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, @Nullable Orientation orientation,
                                      boolean movedByPiston) {
        block.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }

    private Form toForm() {
        Map<String, String> props = new LinkedHashMap<>();
        values.forEach((p, v) -> props.put(p.getName(), name(p, v)));
        return new Form(BuiltInRegistries.BLOCK.getKey(block), props);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private static DataResult<BlockState> fromForm(Form form) {
        Block block = BuiltInRegistries.BLOCK.getValue(form.name());
        if (block == null) return DataResult.error(() -> "Unknown block: " + form.name());
        Map<Property<?>, Comparable<?>> next = new HashMap<>(block.defaultBlockState().values);
        for (Map.Entry<String, String> e : form.properties().entrySet()) {
            Property<?> p = block.getStateDefinition().getProperty(e.getKey());
            Optional<? extends Comparable<?>> v = p == null ? Optional.empty() : p.getValue(e.getValue());
            if (v.isEmpty()) return DataResult.error(() -> "Bad property " + e.getKey() + "=" + e.getValue() + " for " + form.name());
            next.put(p, v.get());
        }
        return DataResult.success(block.getStateDefinition().stateOf(next));
    }

    @Override public String toString() {
        StringBuilder s = new StringBuilder(block.toString());
        if (!values.isEmpty()) {
            s.append('[');
            values.forEach((p, v) -> s.append(p.getName()).append('=').append(name(p, v)).append(','));
            s.setCharAt(s.length() - 1, ']');
        }
        return s.toString();
    }
}
