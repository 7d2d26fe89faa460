// Stand-in for Minecraft's ItemCost (host API): an item and a count a trade asks for.
package net.minecraft.world.item.trading;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemCost(Holder<Item> item, int count) implements Predicate<ItemStack> {
    public ItemCost(Item item, int count) {
        this(BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getKey(item)).orElseThrow(), count);
    }

    public ItemStack itemStack() { return new ItemStack(item.value(), count); }

    /**
     * Checks only the item; Minecraft also tests components.
     */
    @Override public boolean test(ItemStack stack) { return stack.is(item.value()); }
}
