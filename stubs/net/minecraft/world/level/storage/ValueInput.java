// Stand-in for Minecraft's ValueInput (host API): block entity data read from a Gson object.
package net.minecraft.world.level.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

public class ValueInput {
    private final JsonObject json;

    public ValueInput(JsonObject json) { this.json = json; }

    public int getIntOr(String key, int fallback) {
        JsonElement e = json.get(key);
        try {
            return e == null ? fallback : e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        JsonElement e = json.get(key);
        if (e == null) return Optional.empty();
        try {
            return Optional.of(codec.decode(e));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    public Iterable<ValueInput> childrenListOrEmpty(String key) {
        List<ValueInput> out = new ArrayList<>();
        JsonElement e = json.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) if (c.isJsonObject()) out.add(new ValueInput(c.getAsJsonObject()));
        }
        return out;
    }
}
