package za.co.weldedor.neroarcade.module;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/**
 * One slot in a machine's {@code modules} array: a module id plus its per-slot property
 * values.
 *
 * <p>Codec form:</p>
 * <pre>{@code
 * { "id": "<module id>", "props": { "<name>": <value> } }
 * }</pre>
 *
 * <p>{@code props} is optional and defaults to empty.</p>
 */
public record SlotEntry(Identifier id, Map<String, PropertyValue> props) {

    private static final Codec<Map<String, PropertyValue>> PROPERTIES =
            Codec.unboundedMap(Codec.STRING, PropertyValue.RAW_CODEC);

    private static final MapCodec<Map<String, PropertyValue>> PROPS =
            PROPERTIES.optionalFieldOf("props", Map.of());

    public static final Codec<SlotEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("id").forGetter(SlotEntry::id),
            PROPS.forGetter(SlotEntry::props)
    ).apply(i, SlotEntry::new));

    public SlotEntry {
        props = props == null || props.isEmpty() ? Map.of() : Collections.unmodifiableMap(new TreeMap<>(props));
    }

    public static SlotEntry of(Identifier id) {
        return new SlotEntry(id, Map.of());
    }
}
