package za.co.weldedor.neroarcade.item;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroarcade.game.GameDef;
import za.co.weldedor.neroarcade.game.ValidationError;
import za.co.weldedor.neroarcade.module.ModuleRegistry;
import za.co.weldedor.neroarcade.module.ModuleType;
import za.co.weldedor.neroarcade.module.SlotEntry;
import za.co.weldedor.neroarcade.registry.ModDataComponents;
import za.co.weldedor.neroarcade.registry.ModItems;

/**
 * The data cartridge: one item, every game. The disc's content is a
 * {@link StoredCartridge} game component; its tint is computed at write time
 * from the theme via {@link CartridgeTint} and stored as
 * {@code custom_model_data} colour 0.
 */
public class CartridgeItem extends Item {

    public CartridgeItem(Properties properties) {
        super(properties);
    }

    /**
     * Builds a cartridge carrying {@code def}.
     *
     * @param def the definition to write
     * @return the new cartridge stack
     * @throws ValidationError when the definition is not encodable
     */
    public static ItemStack create(GameDef def) throws ValidationError {
        // If the write throws, the new stack is discarded and never returned.
        ItemStack stack = new ItemStack(ModItems.CARTRIDGE.get());
        write(stack, def);
        return stack;
    }

    /**
     * Writes {@code def} onto an existing cartridge stack.
     *
     * <p>Also refreshes {@code custom_model_data}, so a rewritten disc does not
     * keep the old theme's tint.</p>
     */
    public static void write(ItemStack stack, GameDef def) throws ValidationError {
        // If encoding throws, the tint below is never set, so the stack keeps its previous tint.
        ModDataComponents.writeGame(stack, StoredCartridge.of(def));
        // This replaces the whole component with only the colour list, so any floats, flags or
        // strings set earlier are dropped. The tint is read as colour index 0.
        stack.set(DataComponents.CUSTOM_MODEL_DATA,
                new CustomModelData(List.of(), List.of(), List.of(), List.of(CartridgeTint.of(def))));
    }

    /**
     * The disc in {@code stack} if it is a cartridge, else {@code null}.
     * Returned even when its content fails {@link StoredCartridge#error}.
     */
    @Nullable
    public static StoredCartridge storedOf(ItemStack stack) {
        // A non-cartridge stack returns null even if it happens to hold a game component.
        if (stack.isEmpty() || !stack.is(ModItems.CARTRIDGE.get())) return null;
        return ModDataComponents.readGame(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The cartridge's own sanitized title when it has one, else the item's default name.
        StoredCartridge stored = ModDataComponents.readGame(stack);
        if (stored != null) {
            String title = stored.rawTitle();
            // An empty title falls back to the default item name, so the name is never blank.
            if (!title.isEmpty()) return Component.literal(title);
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);

        StoredCartridge stored = ModDataComponents.readGame(stack);
        if (stored == null) {
            tooltip.accept(Component.translatable("item.neroarcade.cartridge.empty")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        Optional<GameDef> decoded = stored.tryDecode();
        // A disc that decodes but carries a validation error is still shown as unreadable, so both
        // conditions are checked.
        if (decoded.isEmpty() || stored.error().isPresent()) {
            // Unreadable or rejected disc: say so, and why when a reason is known.
            ValidationError error = stored.error().orElse(null);
            tooltip.accept(Component.translatable("neroarcade.cabinet.status.unreadable")
                    .withStyle(ChatFormatting.RED));
            // A failed decode with no recorded error shows only the red status line.
            if (error != null) {
                tooltip.accept(Component.translatable(error.langKey, error.args.toArray())
                        .withStyle(ChatFormatting.GRAY));
            }
            return;
        }

        GameDef def = decoded.get();
        // Credit line: the author's name when present, else "anonymous".
        Component by = def.authorCredit()
                .map(name -> Component.translatable("item.neroarcade.cartridge.by", name)
                        .withStyle(ChatFormatting.GRAY))
                .orElseGet(() -> Component.translatable("item.neroarcade.cartridge.anonymous")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.accept(by);
        tooltip.accept(Component.translatable("item.neroarcade.cartridge.revision", def.revision())
                .withStyle(ChatFormatting.DARK_GRAY));

        // The remix line is added only when the definition has one.
        CartridgeTooltips.remixLine(def).ifPresent(tooltip);

        // Slot summary: one line per slot type, every name through its module's lang key.
        for (ModuleType type : ModuleType.values()) {
            tooltip.accept(slotLine(def, type));
        }
    }

    /**
     * One slot's summary line: "■ Hazards: Sniper, Corruption". Empty stacks
     * show the localized default marker; the chip names render white so only
     * the slot label carries the category colour.
     */
    public static MutableComponent slotLine(GameDef def, ModuleType type) {
        List<SlotEntry> stack = def.slot(type);
        MutableComponent names = Component.empty();
        if (stack.isEmpty()) {
            names.append(Component.translatable("item.neroarcade.cartridge.default")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            for (int i = 0; i < stack.size(); i++) {
                // The separator goes before every entry except the first, so there is no trailing
                // comma.
                if (i > 0) names.append(Component.literal(", "));
                SlotEntry entry = stack.get(i);
                Component chip = ModuleRegistry.get(entry.id())
                        .<Component>map(m -> Component.translatable(m.langKey()))
                        // Unregistered ids fall back to the raw id text.
                        .orElseGet(() -> Component.literal(entry.id().toString()));
                names.append(chip.copy().withStyle(ChatFormatting.WHITE));
            }
        }
        // Style is applied before the names are appended, so the colour covers only the square,
        // the label and the colon. Appended chips inherit that colour unless they set their own,
        // which is why each one is forced white.
        return Component.literal("■ ")
                .append(Component.translatable(type.langKey()))
                .append(": ")
                .withStyle(s -> s.withColor(TextColor.fromRgb(type.colour)))
                .append(names);
    }
}
