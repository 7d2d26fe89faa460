/*
 * Checks end to end, on a simulated server, which screen opens when a player starts trading. A
 * trader with emerald-priced offers opens VillagerTradeScreen backed by a VillagerTradeMenu, and
 * one with no offers keeps vanilla's MerchantScreen. The villager helper gives every trader the
 * same four offers, so row text, synced offer indices and the tooltip can be checked against fixed
 * numbers. A second server in its own directory shows that a recorded market sale changes the
 * wheat price shown.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.sysania.client.screen.VillagerTradeScreen;
import net.sysania.data.TradeHistory;
import net.sysania.data.WalletState;
import net.sysania.example.Host;
import net.sysania.menu.VillagerTradeMenu;
import net.sysania.net.VillagerTradesSyncPayload;

/** Starting to trade opens the mod's villager screen (rows for emerald-priced offers) instead of vanilla's. */
class VillagerScreenTest {
    @Test
    void tradingOpensTheModsScreenWithEmeraldPricedRows(@TempDir Path game, @TempDir Path other) {
        Host host = Host.start("fabric", game);
        ServerPlayer b = host.join("B", 0, 64, 0);
        // The wallet counts in hundredths of an emerald, so 500 is shown as "5,00 Emeralds".
        WalletState.get(host.server).add(b.getUUID(), 500);
        b.getInventory().add(new ItemStack(Items.WHEAT, 30));
        b.getInventory().add(new ItemStack(Items.BOOK, 1));
        Villager v = villager(new Villager(b.level()), true);

        host.startTrading(b, v);
        VillagerTradeScreen screen = assertInstanceOf(VillagerTradeScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(VillagerTradeMenu.class, b.containerMenu);
        List<String> shown = host.shown();
        assertTrue(shown.contains("5,00 Emeralds"), shown::toString);
        // Prices are per single item. One emerald for 20 wheat gives 100 / 20 = 5 cents, and one
        // emerald for 6 bread gives 100 / 6 ≈ 16,67, shown as 0,17. The book costs the full
        // emerald, and the diamond offer gets no row. The list is compared from just after
        // "Trades" to the end, so nothing may follow the third row.
        assertEquals(List.of("§lSell Wheat", "16x for 0,05 Emeralds", "§lBuy Bread", "16x for 0,17 Emeralds",
                "§lBuy Sharpness I", "16x for 1,00 Emerald"), shown.subList(shown.indexOf("Trades") + 1, shown.size()));
        // Keeps the last sync payload the player received, since the reduce returns its second
        // argument at each step.
        VillagerTradesSyncPayload sync = (VillagerTradesSyncPayload) b.receivedPayloads.stream()
                .filter(p -> p instanceof VillagerTradesSyncPayload).reduce((x, y) -> y).orElseThrow();
        // Offer index 3, the diamond-for-bread trade, is left out of the sync, so rows map back to
        // offers 0 to 2.
        assertEquals(List.of(0, 1, 2), sync.entries().stream().map(VillagerTradesSyncPayload.Entry::offerIndex).toList());
        // The book row asks for a book besides the money.
        double[] bookRow = screen.visibleRowPoint(2);
        // Rendering with the pointer at the row's point yields that row's tooltip.
        List<String> tip = Minecraft.getInstance().render((int) bookRow[0], (int) bookRow[1]).tooltip;
        assertTrue(tip.contains("Buy for: 1,00 Emerald") && tip.contains("§7Requires: Book"), tip::toString);
        host.screen().onClose();

        // A villager with no offers keeps vanilla's screen.
        Villager empty = villager(new Villager(b.level()), false);
        host.startTrading(b, empty);
        assertInstanceOf(MerchantScreen.class, Minecraft.getInstance().screen);
        host.screen().onClose();

        // A wandering trader works the same way.
        WanderingTrader trader = villager(new WanderingTrader(b.level()), true);
        host.startTrading(b, trader);
        assertInstanceOf(VillagerTradeScreen.class, Minecraft.getInstance().screen);
        assertTrue(host.shown().contains("Wandering Trader"));
        host.screen().onClose();

        // In a world where wheat has sold on the market at 0,12, the wheat row follows that sale.
        Host second = Host.start("fabric", other);
        ServerPlayer c = second.join("C", 0, 64, 0);
        TradeHistory.get(second.server).record(second.server, "minecraft:wheat", 12, 4);
        second.startTrading(c, villager(new Villager(c.level()), true));
        // The recorded 12 cents replaces the 5 cents worked out from the offer itself, so the row
        // reads 0,12.
        assertTrue(second.shown().contains("16x for 0,12 Emeralds"), second.shown()::toString);
        assertFalse(second.shown().contains("16x for 0,05 Emeralds"));
    }

    /**
     * Places the trader beside the player at (1, 64, 0) and adds it to the level. With offers
     * false it returns before adding any, which is the case that must keep vanilla's screen. The
     * fourth offer carries no emerald, which tests that such offers get no row.
     */
    private static <V extends AbstractVillager> V villager(V v, boolean offers) {
        v.setPos(1, 64, 0);
        v.level().addFreshEntity(v);
        if (!offers) return v;
        ItemStack sharpness = new ItemStack(Items.ENCHANTED_BOOK);
        EnchantmentHelper.updateEnchantments(sharpness, m -> m.set(Enchantments.holder(Enchantments.SHARPNESS), 1));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.WHEAT, 20), Optional.empty(), new ItemStack(Items.EMERALD), 16, 0, 0f));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 6), 16, 0, 0f));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.of(new ItemCost(Items.BOOK, 1)), sharpness, 16, 0, 0f));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.DIAMOND, 2), Optional.empty(), new ItemStack(Items.BREAD), 16, 0, 0f));
        return v;
    }
}
