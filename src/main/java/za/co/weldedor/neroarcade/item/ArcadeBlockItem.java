/*
 * A block item that appends one grey translated line after the lines the base BlockItem adds. The
 * translation key is stored per instance, so each block item can carry its own line.
 */
package za.co.weldedor.neroarcade.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** A Nero Arcade block's item, with one grey tooltip line. */
public class ArcadeBlockItem extends BlockItem {

    private final String tooltipKey;

    public ArcadeBlockItem(Block block, Properties properties, String tooltipKey) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        // Added after super so the grey line sits below the base lines. A key with no translation
        // shows as the raw key.
        tooltip.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
    }
}
