// Stand-in for Minecraft's ItemEnchantments (host API): enchantments and levels, in the order they were applied.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    public static final Codec<ItemEnchantments> CODEC = Codec.of(e -> {
        JsonObject o = new JsonObject();
        e.levels.forEach((h, l) -> o.addProperty(h.unwrapKey().orElseThrow().identifier().toString(), l));
        return o;
    }, j -> {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> m = new Object2IntLinkedOpenHashMap<>();
        j.getAsJsonObject().entrySet().forEach(en -> Enchantments.REGISTRY.get(Identifier.parse(en.getKey()))
                .ifPresent(h -> m.put(h, en.getValue().getAsInt())));
        return new ItemEnchantments(m);
    });

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }

    public boolean isEmpty() { return levels.isEmpty(); }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return levels.toString(); }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) { this.levels = new Object2IntLinkedOpenHashMap<>(from.levels); }

        /**
         * Levels above 255 are kept as given here; the real Mutable caps them at 255.
         */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, level);
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels)); }
    }
}
