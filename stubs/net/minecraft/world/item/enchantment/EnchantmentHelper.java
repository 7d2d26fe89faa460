// Stand-in for Minecraft's EnchantmentHelper (host API): books keep stored enchantments, anything else its own.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        // Plain books get stored enchantments here too; the real helper uses them only for
        // enchanted books.
        DataComponentType<ItemEnchantments> type = stack.is(Items.ENCHANTED_BOOK) || stack.is(Items.BOOK)
                ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments cur = stack.get(type);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(cur == null ? ItemEnchantments.EMPTY : cur);
        change.accept(m);
        ItemEnchantments out = m.toImmutable();
        stack.set(type, out.isEmpty() ? null : out);
        return out;
    }
}
