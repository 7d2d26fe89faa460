// Stand-in for Minecraft's DataComponents (host API): only the components Open Trade reads.
package net.minecraft.core.component;

import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /**
     * These types carry only a save codec; Minecraft's also carry a network codec and are
     * registered in a registry.
     */
    public static final DataComponentType<PotionContents> POTION_CONTENTS =
            new DataComponentType<>("minecraft:potion_contents", PotionContents.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS =
            new DataComponentType<>("minecraft:enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS =
            new DataComponentType<>("minecraft:stored_enchantments", ItemEnchantments.CODEC);

    private DataComponents() {}
}
