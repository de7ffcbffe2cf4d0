// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized form (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createByte(byte value);

    T createInt(int value);

    T createLong(long value);

    T createDouble(double value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** Keys must be strings of this form. */
    T createMap(Map<T, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    /** Rebuilds {@code input} in another form. */
    <U> U convertTo(DynamicOps<U> out, T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> entries
                .filter(e -> getStringValue(e.getFirst()).result().filter(key::equals).isPresent())
                .findFirst().<DataResult<T>>map(e -> DataResult.success(e.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key)));
    }

    /** {@code prefix} (empty or a map) with {@code entries} added. */
    default DataResult<T> mergeToMap(T prefix, Map<T, T> entries) {
        if (prefix == null || prefix.equals(empty())) {
            return DataResult.success(createMap(entries));
        }
        return getMapValues(prefix).map(old -> {
            Map<T, T> merged = new LinkedHashMap<>();
            old.forEach(e -> merged.put(e.getFirst(), e.getSecond()));
            merged.putAll(entries);
            return createMap(merged);
        });
    }
}
