// Stand-in for Minecraft's DefaultedMappedRegistry (host API).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    public DefaultedMappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) { super(key, defaultId); }
}
