// Stand-in for Minecraft's Items (host API): the vanilla items Open Trade names, plus a few to trade with.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", "Air", 64, false, null);
    public static final Item EMERALD = register("emerald", "Emerald", 64, false, null);
    public static final Item CHEST = register("chest", "Chest", 64, false, null);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", "Rotten Flesh", 64, false, null);
    public static final Item POTION = register("potion", "Potion", 1, false, "Potion");
    public static final Item SPLASH_POTION = register("splash_potion", "Splash Potion", 1, false, "Splash Potion");
    public static final Item LINGERING_POTION = register("lingering_potion", "Lingering Potion", 1, false, "Lingering Potion");
    public static final Item TIPPED_ARROW = register("tipped_arrow", "Tipped Arrow", 64, false, "Arrow");
    public static final Item DIAMOND = register("diamond", "Diamond", 64, false, null);
    public static final Item BREAD = register("bread", "Bread", 64, false, null);
    public static final Item WHEAT = register("wheat", "Wheat", 64, false, null);
    public static final Item BOOK = register("book", "Book", 64, false, null);
    public static final Item IRON_SWORD = register("iron_sword", "Iron Sword", 1, true, null);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", "Enchanted Book", 1, false, null);

    private Items() {}

    private static Item register(String id, String name, int maxStack, boolean damageable, String potionPrefix) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("minecraft", id),
                new Item(name, maxStack, damageable, potionPrefix));
    }
}
