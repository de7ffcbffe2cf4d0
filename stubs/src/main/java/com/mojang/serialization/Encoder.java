// Stand-in for DataFixerUpper's Encoder: writes a value through DynamicOps.
package com.mojang.serialization;

public interface Encoder<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
}
