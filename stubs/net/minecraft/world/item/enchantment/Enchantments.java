// Stand-in for Minecraft's Enchantments (host API): the data-driven enchantment registry the server holds.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    /**
     * The real class holds only keys, and enchantments come from the server's registry access, not
     * from a static registry filled here.
     */
    public static final MappedRegistry<Enchantment> REGISTRY = new MappedRegistry<>(Registries.ENCHANTMENT, null);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", "Sharpness", 5);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", "Efficiency", 5);

    private Enchantments() {}

    private static ResourceKey<Enchantment> register(String id, String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("minecraft", id));
        REGISTRY.add(key, new Enchantment(name, maxLevel));
        return key;
    }

    public static Holder<Enchantment> holder(ResourceKey<Enchantment> key) { return REGISTRY.get(key).orElseThrow(); }
}
