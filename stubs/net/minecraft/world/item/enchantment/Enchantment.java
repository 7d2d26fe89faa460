// Stand-in for Minecraft's Enchantment (host API): a name and a max level.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public record Enchantment(String name, int maxLevel) {
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** "Sharpness V"; the level is left out for enchantments that have only one. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        String name = enchantment.value().name();
        if (level != 1 || enchantment.value().maxLevel() != 1) {
            name += " " + (level > 0 && level < ROMAN.length ? ROMAN[level] : "enchantment.level." + level);
        }
        return Component.literal(name);
    }
}
