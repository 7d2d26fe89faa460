// Stand-in for DataFixerUpper's Codec (library): only what Open Trade calls, encoding to and from Gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<T> {
    /**
     * Returns the JSON itself and throws on failure, unlike DataFixerUpper's Codec, whose encode
     * goes through DynamicOps and reports errors in a DataResult.
     */
    JsonElement encode(T value);

    /** Throws IllegalStateException when the JSON has the wrong shape or a required field is missing. */
    T decode(JsonElement json);

    static <T> Codec<T> of(Function<T, JsonElement> enc, Function<JsonElement, T> dec) {
        return new Codec<>() {
            @Override public JsonElement encode(T value) {
                if (value == null) throw new IllegalStateException("Cannot encode null");
                return enc.apply(value);
            }
            @Override public T decode(JsonElement json) {
                if (json == null || json.isJsonNull()) throw new IllegalStateException("Missing value");
                try {
                    return dec.apply(json);
                } catch (IllegalStateException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new IllegalStateException("Cannot decode " + json + ": " + e.getMessage(), e);
                }
            }
        };
    }

    private static BigDecimal number(JsonElement json) {
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber())
            throw new IllegalStateException("Not a number: " + json);
        return new BigDecimal(json.getAsNumber().toString());
    }

    private static <N> N exact(JsonElement json, Function<BigDecimal, N> convert, String what) {
        try {
            return convert.apply(number(json));
        } catch (ArithmeticException e) {
            throw new IllegalStateException("Not " + what + ": " + json);
        }
    }

    /**
     * Numbers that are not whole or do not fit are refused here. DataFixerUpper's INT and LONG
     * instead convert them with Number.intValue and longValue.
     */
    Codec<Integer> INT = of(JsonPrimitive::new, j -> exact(j, BigDecimal::intValueExact, "an int"));
    Codec<Long> LONG = of(JsonPrimitive::new, j -> exact(j, BigDecimal::longValueExact, "a long"));
    Codec<String> STRING = of(JsonPrimitive::new, j -> {
        if (!j.isJsonPrimitive() || !j.getAsJsonPrimitive().isString())
            throw new IllegalStateException("Not a string: " + j);
        return j.getAsString();
    });

    static <E> Codec<List<E>> list(Codec<E> element) {
        return of(list -> {
            JsonArray arr = new JsonArray();
            for (E e : list) arr.add(element.encode(e));
            return arr;
        }, j -> {
            if (!j.isJsonArray()) throw new IllegalStateException("Not a list: " + j);
            List<E> out = new ArrayList<>();
            for (JsonElement e : j.getAsJsonArray()) out.add(element.decode(e));
            return out;
        });
    }

    /** Keys must encode to JSON strings; the map is a JSON object. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(map -> {
            JsonObject obj = new JsonObject();
            map.forEach((k, v) -> {
                JsonElement key = keyCodec.encode(k);
                if (!key.isJsonPrimitive() || !key.getAsJsonPrimitive().isString())
                    throw new IllegalStateException("Map key is not a string: " + key);
                obj.add(key.getAsString(), valueCodec.encode(v));
            });
            return obj;
        }, j -> {
            if (!j.isJsonObject()) throw new IllegalStateException("Not a map: " + j);
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet())
                out.put(keyCodec.decode(new JsonPrimitive(e.getKey())), valueCodec.decode(e.getValue()));
            return out;
        });
    }

    default Codec<List<T>> listOf() {
        return list(this);
    }

    default MapCodec<T> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    default MapCodec<T> optionalFieldOf(String name, T defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }
}
