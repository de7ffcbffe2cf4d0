/*
 * Describes one tunable property, and its canonical constructor rejects any combination its kind
 * does not allow. An INT needs min <= default <= max and no constants. A BOOL needs a zero range
 * and no constants. An ENUM needs a zero range and 2 to 8 distinct, well-formed constants that
 * include the default. The static factories fill in the fields each kind does not use. langKey
 * derives translation keys from the owning module, and coerce normalises raw input, converting
 * between BOOL and a 0..1 INT and throwing ValidationError for anything that does not fit.
 */
package za.co.weldedor.neroarcade.module;

import java.util.List;
import java.util.regex.Pattern;

import za.co.weldedor.neroarcade.game.ValidationError;

/**
 * One tunable property a module exposes: its name, default, bounds or constants, and the
 * lang keys that translate both the control and each value. Invalid specs fail in the constructor.
 */
public record PropertySpec(String name, PropertyKind kind, PropertyValue defaultValue, int min, int max,
                           List<String> constants) {
    /**
     * From 1 to 16 characters, starting with a lowercase letter; ENUM constants must match it too.
     */
    public static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,15}");

    public PropertySpec(String name, PropertyKind kind, PropertyValue defaultValue, int min, int max, List<String> constants) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("bad property name: " + name);
        }
        // The default's kind must equal the declared kind, so an INT spec with a BoolValue default
        // is rejected here.
        if (kind == null || defaultValue == null || defaultValue.kind() != kind) {
            throw new IllegalArgumentException("property " + name + ": default must be a " + kind);
        }
        // A null list is treated as empty, and List.copyOf stores an unmodifiable copy, so later
        // changes to the caller's list do not reach the record.
        constants = constants == null ? List.of() : List.copyOf(constants);
        switch (kind) {
            case INT -> {
                int def = ((PropertyValue.IntValue) defaultValue).value();
                // For example, integer("x", 5, 0, 10) passes, while a default of 11 with the same
                // bounds throws.
                if (min > def || def > max) {
                    throw new IllegalArgumentException("property " + name + ": need min <= default <= max");
                }
                if (!constants.isEmpty()) {
                    throw new IllegalArgumentException("property " + name + ": INT has no constants");
                }
            }
            case BOOL -> {
                if (min != 0 || max != 0 || !constants.isEmpty()) {
                    throw new IllegalArgumentException("property " + name + ": BOOL has no range or constants");
                }
            }
            case ENUM -> {
                if (min != 0 || max != 0) {
                    throw new IllegalArgumentException("property " + name + ": ENUM has no range");
                }
                // The size and distinct checks together mean that two constants "a", "a" fail even
                // though the size is 2.
                if (constants.size() < 2 || constants.size() > 8 || constants.stream().distinct().count() != constants.size()) {
                    throw new IllegalArgumentException("property " + name + ": ENUM needs 2..8 distinct constants");
                }
                for (String constant : constants) {
                    if (!NAME.matcher(constant).matches()) {
                        throw new IllegalArgumentException("property " + name + ": bad constant " + constant);
                    }
                }
                if (!constants.contains(((PropertyValue.EnumValue) defaultValue).constant())) {
                    throw new IllegalArgumentException("property " + name + ": default is not a constant");
                }
            }
        }
        // The fields are assigned explicitly because constants was replaced by the normalised copy
        // above.
        this.name = name;
        this.kind = kind;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
        this.constants = constants;
    }

    /** Convenience factory: an int slider. */
    public static PropertySpec integer(String name, int def, int min, int max) {
        return new PropertySpec(name, PropertyKind.INT, new PropertyValue.IntValue(def), min, max, List.of());
    }

    /** Convenience factory: a boolean toggle. */
    public static PropertySpec bool(String name, boolean def) {
        return new PropertySpec(name, PropertyKind.BOOL, new PropertyValue.BoolValue(def), 0, 0, List.of());
    }

    /** Convenience factory: a selector over named constants. */
    public static PropertySpec enumeration(String name, String def, String... constants) {
        // List.of throws on a null constant before the constructor gets to validate anything.
        return new PropertySpec(name, PropertyKind.ENUM, new PropertyValue.EnumValue(def), 0, 0, List.of(constants));
    }

    /**
     * An owner key "L" and the name "speed" give "L.prop.speed", and constantLangKey with "fast"
     * gives "L.prop.speed.fast".
     */
    public String langKey(ArcadeModule owner) {
        return owner.langKey() + ".prop." + name;
    }

    public String constantLangKey(ArcadeModule owner, String constant) {
        return langKey(owner) + "." + constant;
    }

    /**
     * Coerces raw input to a canonical value. BOOL accepts INT 0 and 1; an INT with range 0..1 accepts BOOL.
     * Throws if the value does not fit.
     */
    public PropertyValue coerce(PropertyValue raw) throws ValidationError {
        // A case whose branches do not return leaves the switch and reaches the throw at the end.
        switch (kind) {
            case INT -> {
                // The range is inclusive at both ends: with max 10, a value of 10 is returned as
                // is and 11 throws.
                if (raw instanceof PropertyValue.IntValue i && min <= i.value() && i.value() <= max) return i;
                // A boolean is accepted only when the range is exactly 0..1, with true becoming 1
                // and false becoming 0.
                if (raw instanceof PropertyValue.BoolValue b && min == 0 && max == 1) {
                    return new PropertyValue.IntValue(b.value() ? 1 : 0);
                }
            }
            case BOOL -> {
                if (raw instanceof PropertyValue.BoolValue b) return b;
                // Only 0 and 1 convert, to false and true; a value of 2 throws.
                if (raw instanceof PropertyValue.IntValue i && (i.value() == 0 || i.value() == 1)) {
                    return new PropertyValue.BoolValue(i.value() == 1);
                }
            }
            case ENUM -> {
                // Only an EnumValue naming one of the constants is accepted; there is no
                // conversion from an int index.
                if (raw instanceof PropertyValue.EnumValue e && constants.contains(e.constant())) return e;
            }
        }
        throw new ValidationError(ValidationError.Code.BAD_PROPERTY, name);
    }
}
