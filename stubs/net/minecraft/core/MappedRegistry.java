// Stand-in for Minecraft's MappedRegistry (host API): a plain id-to-value map, optionally with a default value.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    @Override public T getValue(Identifier id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null && defaultId != null) h = byId.get(defaultId);
        return h == null ? null : h.value();
    }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }

    /**
     * A duplicate id or value silently replaces the old entry here; the game's registry throws on
     * a duplicate key and also rejects additions once frozen.
     */
    @Override public Holder.Reference<T> add(ResourceKey<T> key, T value) {
        Holder.Reference<T> h = new Holder.Reference<>(key, value);
        byId.put(key.identifier(), h);
        byValue.put(value, key.identifier());
        return h;
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return byValue.keySet().iterator(); }
}
