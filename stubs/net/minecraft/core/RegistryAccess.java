// Stand-in for Minecraft's RegistryAccess (host API): the data-driven registries a server holds (enchantments, timelines).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.timeline.Timelines;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILTIN = new RegistryAccess() {};

    @Override
    @SuppressWarnings("unchecked")
    default <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        // Only these two registries resolve here; any other key gives empty, unlike a game
        // server's access.
        for (Registry<?> r : new Registry<?>[] {Enchantments.REGISTRY, Timelines.REGISTRY}) {
            if (r.key().equals(key)) return Optional.of((HolderLookup.RegistryLookup<T>) r);
        }
        return Optional.empty();
    }

    default <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return lookup(ResourceKey.<T>createRegistryKey(key.registry())).flatMap(r -> r.get(key));
    }
}
