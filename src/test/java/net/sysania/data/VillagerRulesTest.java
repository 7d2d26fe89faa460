/*
 * Unit-tests the plain rules of villager trading. It covers how VillagerTrading.convert turns a
 * MerchantOffer into one row around its emerald side, and how per-item prices are worked out and
 * quoted. It also covers how the estimate falls back through trade history and how
 * VillagerPriceBook keeps a baseline. Only the estimate test starts a server, for TradeHistory.
 * The offer helper builds offers with 16 uses and no experience.
 */
package net.sysania.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.sysania.example.Host;

/** The rules villager trading rests on: offer normalisation, unit and quoted prices, the estimate, the book's baseline. */
class VillagerRulesTest {
    @Test
    void offersAreNormalisedAroundTheEmeraldSide() {
        ItemCost wheat = new ItemCost(Items.WHEAT, 20);
        ItemCost book = new ItemCost(Items.BOOK, 1);
        ItemCost emerald = new ItemCost(Items.EMERALD, 1);

        // For 20 wheat for one emerald, the player sells, one wheat is the unit and its seed is
        // 100 / 20 = 5 cents.
        VillagerTrading.Converted sell = VillagerTrading.convert(offer(wheat, null, Items.EMERALD, 1), 4);
        assertTrue(sell.playerSelling());
        assertEquals(4, sell.offerIndex());
        assertTrue(sell.goods().is(Items.WHEAT) && sell.goods().getCount() == 1);
        assertTrue(sell.extra().isEmpty());
        // The same ItemCost object is kept, not a copy.
        assertSame(wheat, sell.takeCost());
        assertEquals("minecraft:wheat", sell.priceKey());
        assertEquals(5, sell.seedCents());

        // Emerald in slot A, a book in slot B: the book is an extra cost.
        VillagerTrading.Converted buy = VillagerTrading.convert(offer(emerald, book, Items.BREAD, 6), 1);
        assertFalse(buy.playerSelling());
        assertTrue(buy.goods().is(Items.BREAD) && buy.goods().getCount() == 1);
        assertTrue(buy.extra().is(Items.BOOK));
        assertSame(book, buy.extraCost());
        // 100 / 6 ≈ 16,67 rounds to 17.
        assertEquals(17, buy.seedCents());

        // Emeralds in slot B: the slot A good is the extra; an emerald in both slots adds no extra.
        VillagerTrading.Converted swapped = VillagerTrading.convert(offer(book, new ItemCost(Items.EMERALD, 3), Items.BREAD, 2), 0);
        assertFalse(swapped.playerSelling());
        assertSame(book, swapped.extraCost());
        // Three emeralds for two bread give 300 / 2 = 150 cents per bread.
        assertEquals(150, swapped.seedCents());
        VillagerTrading.Converted twoEmeralds = VillagerTrading.convert(offer(emerald, emerald, Items.BREAD, 1), 0);
        assertNull(twoEmeralds.extraCost());
        assertTrue(twoEmeralds.extra().isEmpty());

        // Skipped: no emerald, emeralds on both sides, an empty result.
        assertNull(VillagerTrading.convert(offer(new ItemCost(Items.DIAMOND, 2), null, Items.BREAD, 1), 3));
        assertNull(VillagerTrading.convert(offer(emerald, null, Items.EMERALD, 2), 0));
        assertNull(VillagerTrading.convert(offer(wheat, null, Items.AIR, 1), 0));
    }

    @Test
    void unitAndQuotedPricesInCents() {
        assertEquals(150, VillagerTrading.unitCents(3, 2));
        // 100 / 3 ≈ 33,3 gives 33. Together with bread's 16,67 giving 17, this shows the result is
        // rounded, not cut off.
        assertEquals(33, VillagerTrading.unitCents(1, 3));
        // Zero emeralds would give 0, but the result is kept at least 1.
        assertEquals(1, VillagerTrading.unitCents(0, 5));

        // Selling pays the lower of book and estimate, never below 0.
        assertEquals(5, VillagerTrading.quotedPrice(true, 7, 5));
        assertEquals(3, VillagerTrading.quotedPrice(true, 3, 5));
        assertEquals(0, VillagerTrading.quotedPrice(true, -2, 5));
        // Buying costs the book price, at least 1.
        assertEquals(25, VillagerTrading.quotedPrice(false, 25, 5));
        // When buying, the estimate plays no part, and a book price of 0 is raised to 1.
        assertEquals(1, VillagerTrading.quotedPrice(false, 0, 5));
    }

    @Test
    void estimateFallsBackFromVariantToFamilyThenToTheSeed(@TempDir Path game) {
        MinecraftServer server = Host.start("fabric", game).server;
        TradeHistory history = TradeHistory.get(server);
        ItemStack sharpness = new ItemStack(Items.ENCHANTED_BOOK);
        EnchantmentHelper.updateEnchantments(sharpness, m -> m.set(Enchantments.holder(Enchantments.SHARPNESS), 1));
        String variant = VillagerTrading.priceKey(sharpness);
        // The variant key adds the enchantment id and level after "#".
        assertEquals("minecraft:enchanted_book#minecraft:sharpness:1", variant);

        // With no history at all, the estimate is 0. estimatedValue then returns the seed, raised
        // to 1 when the seed is 0.
        assertEquals(0, VillagerTrading.estimatedFromHistory(history, variant));
        assertEquals(40, VillagerTrading.estimatedValue(history, variant, 40));
        assertEquals(1, VillagerTrading.estimatedValue(history, variant, 0));
        history.record(server, "minecraft:enchanted_book", 250, 1);
        // A sale under the plain item key stands in for the variant. Once the variant has a record
        // of its own, that record wins (900 over 250).
        assertEquals(250, VillagerTrading.estimatedFromHistory(history, variant));
        assertEquals(250, VillagerTrading.estimatedValue(history, variant, 40));
        history.record(server, variant, 900, 1);
        assertEquals(900, VillagerTrading.estimatedFromHistory(history, variant));
    }

    @Test
    void bookKeepsTheBaselineOfTheFirstSeed() {
        VillagerPriceBook book = new VillagerPriceBook();
        assertEquals(0, book.baseline("minecraft:bread"));
        assertEquals(17, book.getOrCreate("minecraft:bread", 17));
        // The first seed stays, and the later seed of 40 is ignored.
        assertEquals(17, book.getOrCreate("minecraft:bread", 40));
        book.adjust("minecraft:bread", +3, 40);
        assertEquals(20, book.raw("minecraft:bread", 0));
        // adjust moves the price (17 + 3 = 20) but not the baseline.
        assertEquals(17, book.baseline("minecraft:bread"));
        // A price set before any seed still gets its baseline from the first seed.
        book.set("minecraft:wheat", 9);
        assertEquals(9, book.getOrCreate("minecraft:wheat", 5));
        // set fixes no baseline. The first getOrCreate keeps the set price of 9 but records its
        // seed of 5 as the baseline.
        assertEquals(5, book.baseline("minecraft:wheat"));
    }

    private static MerchantOffer offer(ItemCost a, ItemCost b, Item result, int count) {
        // A null second cost becomes an empty Optional.
        return new MerchantOffer(a, Optional.ofNullable(b), new ItemStack(result, count), 16, 0, 0f);
    }
}
