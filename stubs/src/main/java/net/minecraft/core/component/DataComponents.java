// Stand-in for Minecraft's DataComponents: the vanilla component types the mod names, registered under "minecraft".
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomModelData;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.fromNamespaceAndPath("minecraft", "custom_model_data"),
            DataComponentType.<CustomModelData>builder().persistent(CustomModelData.CODEC).build());
}
