package net.sysania.data;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Stable string keys for item stacks. We deliberately do <b>not</b> use stacks'
 * full component set — a durability difference between two swords must not
 * split the key. The only refinements beyond {@code registry-id} are the
 * potion-contents id and the enchantments, so e.g.
 * {@code potion#minecraft:strength} and {@code potion#minecraft:speed}
 * are separate keys.
 */
public final class ItemKeys {
    private ItemKeys() {}

    /**
     * Builds the canonical key for a stack: the registry id, plus a
     * {@code #potion-id} suffix when the stack carries potion contents, plus
     * one {@code #enchantment:level} token per enchantment.
     *
     * <p>Enchantments are sorted so the key is <em>canonical</em>: the same set
     * always yields the same key regardless of the order they were applied.
     * Durability, repair cost and other components are never mixed in.
     * {@link #sample} parses keys in this format.
     */
    public static String of(ItemStack stack) {
        // The base is the item's registry id, such as "minecraft:potion".
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        PotionContents pc = stack.get(DataComponents.POTION_CONTENTS);
        // Only a named potion adds a suffix; custom effects or colors without a potion id do not
        // change the key.
        if (pc != null && pc.potion().isPresent()) {
            key = key + "#" + BuiltInRegistries.POTION.getKey(pc.potion().get().value());
        }
        ItemEnchantments enchants = enchantmentsOf(stack);
        if (enchants != null) {
            List<String> parts = new ArrayList<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> e : enchants.entrySet()) {
                String id = e.getKey().unwrapKey()
                        .map(k -> k.identifier().toString())
                        .orElse("unknown");
                parts.add(id + ":" + e.getIntValue());
            }
            // Sorting the tokens makes the key independent of enchantment application order.
            parts.sort(Comparator.naturalOrder());
            for (String p : parts) key = key + "#" + p;
        }
        return key;
    }

    /**
     * The registry id portion of a key (everything before the first
     * {@code #}).
     */
    public static String baseOf(String itemKey) {
        // Returns the whole key when it has no '#'.
        int hash = itemKey.indexOf('#');
        return hash < 0 ? itemKey : itemKey.substring(0, hash);
    }

    /**
     * Reconstruct a sample stack from a key produced by {@link #of}: the bare
     * item, then every {@code #id:level} token re-applied as an enchantment and
     * every {@code #id} token as potion contents. Malformed or unknown tokens
     * are skipped silently.
     */
    public static ItemStack sample(String itemKey, HolderLookup.Provider registries) {
        Identifier id;
        try {
            id = Identifier.parse(baseOf(itemKey));
        } catch (Exception ex) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // An unparsable or unknown id gives an empty stack rather than air.
        if (item == Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);

        // Parts after the first are refinement tokens; index 0 is the base id already handled
        // above.
        String[] parts = itemKey.split("#");
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            // An enchantment token has a ':' separating the enchantment id from
            // its level AFTER the namespace colon ("…:sharpness:5"); a potion is
            // a bare "namespace:path" with no trailing level.
            int lastColon = part.lastIndexOf(':');
            int firstColon = part.indexOf(':');
            // A token with only one colon, such as "minecraft:strength", counts as a potion;
            // "minecraft:sharpness:5" counts as an enchantment at level 5.
            boolean levelled = lastColon > firstColon && firstColon >= 0;
            try {
                if (levelled) {
                    Identifier enchantId = Identifier.parse(part.substring(0, lastColon));
                    int level = Integer.parseInt(part.substring(lastColon + 1));
                    Optional<? extends HolderLookup.RegistryLookup<Enchantment>> lookup = registries.lookup(Registries.ENCHANTMENT);
                    // Enchantments are resolved through the given registries because they are
                    // data-driven, while potions use the built-in registry.
                    if (!lookup.isEmpty()) {
                        lookup.get().get(ResourceKey.create(Registries.ENCHANTMENT, enchantId))
                                .ifPresent(holder -> EnchantmentHelper.updateEnchantments(stack,
                                        mutable -> mutable.set(holder, level)));
                    }
                } else {
                    Identifier potionId = Identifier.parse(part);
                    BuiltInRegistries.POTION.get(potionId).ifPresent(holder ->
                            stack.set(DataComponents.POTION_CONTENTS, new PotionContents(holder)));
                }
            } catch (Exception ignored) {}
        }
        return stack;
    }

    /**
     * Display name that surfaces stored enchantments for enchanted books
     * <em>without</em> overwriting {@link net.minecraft.core.component.DataComponents#CUSTOM_NAME}.
     * Falls back to the plain item name when there are no stored enchantments.
     */
    public static String label(ItemStack stack, Component plain) {
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored != null && !stored.isEmpty()) {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (var entry : stored.entrySet()) {
                // Each name includes its level, e.g. "Sharpness V".
                names.add(Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString());
            }
            return String.join(", ", names);
        }
        return plain.getString();
    }

    /**
     * Search-query matcher: true if either the stack's plain name OR the
     * enchantment-aware label contains the (already lower-cased) query.
     * Both checks are needed — a sword's plain name (“Diamond Sword”) and an
     * enchanted-book label (“Sharpness V”) are disjoint sets of substrings.
     */
    public static boolean matches(ItemStack stack, String query) {
        // An empty query matches every stack.
        if (query.isEmpty()) return true;
        String own = stack.getItemName().getString().toLowerCase();
        if (own.contains(query)) return true;
        return label(stack, stack.getItemName()).toLowerCase().contains(query);
    }

    /**
     * The stack's enchantments from whichever component carries them:
     * {@code stored_enchantments} for enchanted books, else {@code enchantments}
     * for enchanted tools/armour. {@code null} when the stack is unenchanted.
     */
    private static ItemEnchantments enchantmentsOf(ItemStack stack) {
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        // Stored enchantments take precedence, so a stack carrying both components is keyed by its
        // stored ones.
        if (stored != null && !stored.isEmpty()) return stored;
        ItemEnchantments worn = stack.get(DataComponents.ENCHANTMENTS);
        return (worn != null && !worn.isEmpty()) ? worn : null;
    }
}
