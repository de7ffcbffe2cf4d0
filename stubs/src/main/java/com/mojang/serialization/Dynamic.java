// Stand-in for DataFixerUpper's Dynamic: a serialized value together with its DynamicOps.
package com.mojang.serialization;

public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The named field; an empty value when it is missing or this is no map. */
    public Dynamic<T> get(String key) {
        return new Dynamic<>(ops, ops.get(value, key).result().orElse(ops.empty()));
    }

    public DataResult<Number> asNumber() {
        return ops.getNumberValue(value);
    }
}
