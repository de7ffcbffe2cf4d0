// Stand-in for DataFixerUpper's MapCodec: reads and writes some named fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The decoded value is paired with ops.empty() as the remainder, unlike DataFixerUpper, whose map
 * codec, used as a whole-map codec, returns the whole input as the remainder.
 */
public abstract class MapCodec<A> {
    /** Decodes from the map's fields by name (absent fields are missing keys). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds this codec's fields to {@code out}. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(getter, this);
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) {
                return base.decode(ops, input).map(to);
            }

            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> out) {
                return base.encode(from.apply(input), ops, out);
            }
        };
    }

    /** This map codec as a codec of whole maps. */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return fields.encode(input, ops, new LinkedHashMap<>()).flatMap(m -> {
                    Map<T, T> out = new LinkedHashMap<>();
                    m.forEach((k, v) -> out.put(ops.createString(k), v));
                    return ops.mergeToMap(prefix, out);
                });
            }

            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<String, T> named = new LinkedHashMap<>();
                    entries.forEach(e -> ops.getStringValue(e.getFirst()).result()
                            .ifPresent(k -> named.put(k, e.getSecond())));
                    return fields.decode(ops, named).map(a -> Pair.of(a, ops.empty()));
                });
            }
        };
    }
}
