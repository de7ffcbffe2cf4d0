package za.co.weldedor.neroarcade.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.PrimitiveCodec;

/**
 * One raw property value of a machine: a typed scalar.
 *
 * <p>A sealed interface with three record variants; each variant reports its own
 * {@code kind()}.</p>
 *
 * <p>Persisted form is a primitive scalar inferred from JSON kind:</p>
 * <ul>
 *   <li>JSON number (parses cleanly as int)  -> {@link PropertyKind#INT}</li>
 *   <li>JSON boolean                          -> {@link PropertyKind#BOOL}</li>
 *   <li>JSON string                           -> {@link PropertyKind#ENUM}</li>
 * </ul>
 */
public sealed interface PropertyValue {

    /** The kind this value holds. Derived from the sealed variant. */
    PropertyKind kind();

    /** Integer value. */
    record IntValue(int value) implements PropertyValue {
        @Override
        public PropertyKind kind() {
            return PropertyKind.INT;
        }
    }

    /** Boolean value. */
    record BoolValue(boolean value) implements PropertyValue {
        @Override
        public PropertyKind kind() {
            return PropertyKind.BOOL;
        }
    }

    /** Enum choice - the constant name as written. */
    record EnumValue(String constant) implements PropertyValue {
        @Override
        public PropertyKind kind() {
            return PropertyKind.ENUM;
        }
    }

    PrimitiveCodec<PropertyValue> RAW_CODEC = new PrimitiveCodec<>() {

        @Override
        public <T> DataResult<PropertyValue> read(DynamicOps<T> ops, T input) {
            JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
            if (!(json instanceof JsonPrimitive primitive)) {
                return DataResult.error(() -> "property value must be an int, a bool or a string: " + json);
            }
            if (primitive.isBoolean()) {
                return DataResult.success(new BoolValue(primitive.getAsBoolean()));
            }
            if (primitive.isString()) {
                return DataResult.success(new EnumValue(primitive.getAsString()));
            }
            String text = primitive.getAsString();
            try {
                return DataResult.success(new IntValue(Integer.parseInt(text)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "property value is not a 32-bit integer: " + text);
            }
        }

        @Override
        public <T> T write(DynamicOps<T> ops, PropertyValue value) {
            if (value instanceof IntValue n) {
                return ops.createInt(n.value());
            }
            if (value instanceof BoolValue b) {
                return ops.createBoolean(b.value());
            }
            EnumValue choice = (EnumValue) value;
            return ops.createString(choice.constant());
        }

        @Override
        public String toString() {
            return "PropertyValue";
        }
    };
}
