// Stand-in for Minecraft's SignBlockEntity: keeps a sign's front/back text and waxed flag as loaded.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Keeps the inherited empty update tag and null update packet; Minecraft's sign sends its saved
 * text to clients.
 */
public class SignBlockEntity extends BlockEntity {
    private CompoundTag frontText = new CompoundTag();
    private CompoundTag backText = new CompoundTag();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    @Override protected void loadAdditional(ValueInput input) {
        frontText = input.read("front_text", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        backText = input.read("back_text", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        waxed = input.getBooleanOr("is_waxed", false);
    }

    @Override protected void saveAdditional(ValueOutput output) {
        output.store("front_text", CompoundTag.CODEC, frontText);
        output.store("back_text", CompoundTag.CODEC, backText);
        output.putBoolean("is_waxed", waxed);
    }
}
