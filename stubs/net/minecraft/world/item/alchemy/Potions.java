// Stand-in for Minecraft's Potions (host API): two potions to trade with.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Potions {
    public static final Holder<Potion> STRENGTH = register("strength", "Strength");
    public static final Holder<Potion> SWIFTNESS = register("swiftness", "Swiftness");

    private Potions() {}

    private static Holder<Potion> register(String id, String name) {
        return BuiltInRegistries.POTION.add(ResourceKey.create(Registries.POTION, Identifier.fromNamespaceAndPath("minecraft", id)), new Potion(name));
    }
}
