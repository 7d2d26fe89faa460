// Stand-in for Minecraft's ValueOutput (host API): block entity data written into a Gson object.
package net.minecraft.world.level.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

public class ValueOutput {
    private final JsonObject json;

    public ValueOutput(JsonObject json) { this.json = json; }

    public JsonObject json() { return json; }

    public void putInt(String key, int value) { json.addProperty(key, value); }

    public <T> void store(String key, Codec<T> codec, T value) { json.add(key, codec.encode(value)); }

    public ValueOutputList childrenList(String key) {
        JsonArray array = new JsonArray();
        json.add(key, array);
        return () -> {
            JsonObject child = new JsonObject();
            array.add(child);
            return new ValueOutput(child);
        };
    }

    public interface ValueOutputList {
        ValueOutput addChild();
    }
}
