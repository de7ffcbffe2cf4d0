package za.co.weldedor.neroarcade.item;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import za.co.weldedor.neroarcade.module.ArcadeModule;
import za.co.weldedor.neroarcade.module.PropertySpec;
import za.co.weldedor.neroarcade.module.PropertyValue;

/**
 * A module as an item. One item class for all modules; the chip stores the
 * module id and the tooltip derives its lines from the {@link ArcadeModule}
 * behind it, so an unknown id falls back to a generic name and tooltip.
 */
public class ModuleChipItem extends Item {

    public ModuleChipItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The module's own lang key, else the item's default name.
        return ModuleChips.moduleOf(stack)
                .<Component>map(m -> Component.translatable(m.langKey()))
                .orElseGet(() -> super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);

        Optional<ArcadeModule> found = ModuleChips.moduleOf(stack);
        if (found.isEmpty()) {
            tooltip.accept(Component.translatable("item.neroarcade.module_chip.unknown")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        ArcadeModule module = found.get();
        int colour = module.type().colour;
        // The slot label in its category colour, like the cartridge's lines.
        tooltip.accept(Component.literal("■ ")
                .append(Component.translatable(module.type().langKey()))
                .withStyle(s -> s.withColor(TextColor.fromRgb(colour))));
        tooltip.accept(Component.translatable(module.descLangKey()).withStyle(ChatFormatting.GRAY));

        // Each property with its default value.
        for (PropertySpec spec : module.properties()) {
            tooltip.accept(Component.translatable("item.neroarcade.module_chip.property",
                    Component.translatable(spec.langKey(module)),
                    valueText(module, spec, spec.defaultValue()))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (module.type().stacks()) {
            tooltip.accept(Component.translatable("item.neroarcade.module_chip.stacks",
                    Component.translatable(module.type().langKey()))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * A value's display text: numbers as literals, toggles and enum constants
     * through translation keys.
     */
    public static MutableComponent valueText(ArcadeModule module, PropertySpec spec, PropertyValue value) {
        if (value instanceof PropertyValue.IntValue i) {
            return Component.literal(Integer.toString(i.value()));
        }
        if (value instanceof PropertyValue.BoolValue b) {
            return Component.translatable(b.value() ? "neroarcade.value.on" : "neroarcade.value.off");
        }
        PropertyValue.EnumValue e = (PropertyValue.EnumValue) value;
        return Component.translatable(spec.constantLangKey(module, e.constant()));
    }
}
