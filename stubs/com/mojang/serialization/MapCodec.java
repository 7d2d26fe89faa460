// Stand-in for DataFixerUpper's MapCodec (library): one named field of a JSON object, required or optional with a default.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final boolean optional;
    private final A defaultValue;

    MapCodec(String name, Codec<A> codec, boolean optional, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    public String name() {
        return name;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public A decode(JsonObject obj) {
        JsonElement json = obj.get(name);
        if (json == null || json.isJsonNull()) {
            if (optional) return defaultValue;
            throw new IllegalStateException("No key " + name + " in " + obj);
        }
        try {
            return codec.decode(json);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("Field " + name + ": " + e.getMessage(), e);
        }
    }

    public void encode(A value, JsonObject obj) {
        // Only a null value is left out for an optional field here; DataFixerUpper's
        // optionalFieldOf with a default also leaves out a value equal to that default.
        if (value == null) {
            if (optional) return;
            throw new IllegalStateException("No value for required field " + name);
        }
        obj.add(name, codec.encode(value));
    }
}
