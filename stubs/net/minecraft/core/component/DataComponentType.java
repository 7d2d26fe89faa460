// Stand-in for Minecraft's DataComponentType (host API): a named component with the codec that saves it.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    private final String name;
    private final Codec<T> codec;

    public DataComponentType(String name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
        BY_NAME.put(name, this);
    }

    public String name() { return name; }
    public Codec<T> codec() { return codec; }
    @Override public String toString() { return name; }
}
