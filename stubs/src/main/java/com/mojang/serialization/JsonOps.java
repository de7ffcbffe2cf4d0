// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    public JsonElement createByte(byte value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createDouble(double value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    public JsonElement createMap(Map<JsonElement, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach((k, v) -> object.add(getStringValue(k).getOrThrow(), v));
        return object;
    }

    public DataResult<Number> getNumberValue(JsonElement input) {
        // Booleans give an error here, whereas DataFixerUpper's JsonOps reads true and false as
        // the numbers 1 and 0.
        return input instanceof JsonPrimitive p && p.isNumber() ? DataResult.success(p.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isBoolean() ? DataResult.success(p.getAsBoolean())
                : DynamicOps.super.getBooleanValue(input);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString() ? DataResult.success(p.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        return input instanceof JsonArray a ? DataResult.success(a.asList().stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    /** A {@code null} member counts as absent. */
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        return input instanceof JsonObject o ? DataResult.success(o.entrySet().stream()
                .filter(e -> !e.getValue().isJsonNull())
                .map(e -> Pair.of(createString(e.getKey()), e.getValue())))
                : DataResult.error(() -> "Not a map: " + input);
    }

    public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (input instanceof JsonObject o) {
            Map<U, U> map = new LinkedHashMap<>();
            o.entrySet().forEach(e -> map.put(out.createString(e.getKey()), convertTo(out, e.getValue())));
            return out.createMap(map);
        }
        if (input instanceof JsonArray a) {
            return out.createList(a.asList().stream().map(e -> convertTo(out, e)));
        }
        if (!(input instanceof JsonPrimitive p)) {
            return out.empty();
        }
        if (p.isString()) {
            return out.createString(p.getAsString());
        }
        if (p.isBoolean()) {
            return out.createBoolean(p.getAsBoolean());
        }
        BigDecimal number = p.getAsBigDecimal();
        try {
            long whole = number.longValueExact();
            // Narrows only to int or long, and every fraction becomes a double, whereas
            // DataFixerUpper's JsonOps also picks byte, short or float when the value fits them.
            return whole == (int) whole ? out.createInt((int) whole) : out.createLong(whole);
        } catch (ArithmeticException fraction) {
            return out.createDouble(number.doubleValue());
        }
    }
}
