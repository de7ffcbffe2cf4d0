package za.co.weldedor.neroarcade.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroarcade.game.ValidationError;

/**
 * Validated, reconciled property values of a stack: module defaults overridden by the
 * machine's {@code props}, coerced through {@link PropertySpec#coerce}.
 *
 * <p>Immutable and value-equal.</p>
 */
public final class PropertyValues {

    private static final Logger LOGGER = LoggerFactory.getLogger("NeroArcade");

    private final List<PropertySpec> specs;
    private final PropertyValue[] values;

    private PropertyValues(List<PropertySpec> specs, PropertyValue[] values) {
        this.specs = specs;
        this.values = values;
    }

    /** Pure defaults for a module - no machine overrides. */
    public static PropertyValues defaults(ArcadeModule module) {
        List<PropertySpec> specs = List.copyOf(module.properties());
        PropertyValue[] values = new PropertyValue[specs.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = specs.get(i).defaultValue();
        }
        return new PropertyValues(specs, values);
    }

    /**
     * Coerces the machine's explicit {@code values} into the module's declared
     * properties.
     *
     * <p>A value that fails coercion &rarr; {@link ValidationError.Code#BAD_PROPERTY}.
     * Declared-but-absent &rarr; module default. Undeclared keys are ignored and
     * logged at DEBUG.</p>
     */
    public static PropertyValues of(ArcadeModule module, Map<String, PropertyValue> explicit) throws ValidationError {
        PropertyValues result = defaults(module);

        for (int i = 0; i < result.specs.size(); i++) {
            PropertySpec spec = result.specs.get(i);
            PropertyValue raw = explicit.get(spec.name());
            if (raw == null) {
                continue;
            }
            try {
                result.values[i] = spec.coerce(raw);
            } catch (ValidationError bad) {
                throw new ValidationError(ValidationError.Code.BAD_PROPERTY, spec.name(), module.id().toString());
            }
        }

        // Undeclared keys are not an error here; they are only logged.
        for (String name : explicit.keySet()) {
            if (result.indexOf(name) < 0) {
                LOGGER.debug("[NeroArcade] ignoring undeclared property {} on {}", name, module.id());
            }
        }
        return result;
    }

    /** Does the map contain any key the module does not declare? */
    public static boolean hasUnknown(ArcadeModule module, Map<String, PropertyValue> explicit) {
        for (String name : explicit.keySet()) {
            boolean declared = false;
            for (PropertySpec spec : module.properties()) {
                if (spec.name().equals(name)) {
                    declared = true;
                }
            }
            if (!declared) {
                return true;
            }
        }
        return false;
    }

    public int getInt(String name) {
        return ((PropertyValue.IntValue) value(name, PropertyKind.INT)).value();
    }

    public boolean getBool(String name) {
        return ((PropertyValue.BoolValue) value(name, PropertyKind.BOOL)).value();
    }

    /** The enum constant name, as written in the JSON. */
    public String getEnum(String name) {
        return ((PropertyValue.EnumValue) value(name, PropertyKind.ENUM)).constant();
    }

    /**
     * Convenience - resolves an enum property directly to a constant of {@code type}
     * (matched upper-cased). Throws {@link IllegalArgumentException} if no such constant
     * exists.
     */
    public <E extends Enum<E>> E getEnum(String name, Class<E> type) {
        return Enum.valueOf(type, getEnum(name).toUpperCase(Locale.ROOT));
    }

    public PropertyValue get(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("undeclared property: " + name);
        }
        return values[index];
    }

    /** Values that differ from the module defaults, in declaration order. */
    public Map<String, PropertyValue> explicit() {
        Map<String, PropertyValue> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals(specs.get(i).defaultValue())) {
                out.put(specs.get(i).name(), values[i]);
            }
        }
        return Collections.unmodifiableMap(out);
    }

    public PropertyValues with(String name, PropertyValue value) throws ValidationError {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("undeclared property: " + name);
        }
        PropertyValue[] copy = values.clone();
        copy[index] = specs.get(index).coerce(value);
        return new PropertyValues(specs, copy);
    }

    public List<PropertySpec> specs() {
        return specs;
    }

    private PropertyValue value(String name, PropertyKind kind) {
        int index = indexOf(name);
        if (index < 0 || specs.get(index).kind() != kind) {
            throw new IllegalArgumentException("property " + name + " is not declared as " + kind);
        }
        return values[index];
    }

    private int indexOf(String name) {
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).name().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PropertyValues that) || that.specs.size() != specs.size()) {
            return false;
        }
        for (int i = 0; i < specs.size(); i++) {
            if (!specs.get(i).name().equals(that.specs.get(i).name())) {
                return false;
            }
        }
        return Arrays.equals(values, that.values);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (int i = 0; i < specs.size(); i++) {
            hash = 31 * hash + Objects.hash(specs.get(i).name(), values[i]);
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < specs.size(); i++) {
            out.append(i == 0 ? "" : ", ").append(specs.get(i).name()).append('=').append(values[i]);
        }
        return out.append('}').toString();
    }
}
