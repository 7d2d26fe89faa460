/*
 * Drives one villager through the mod's trade screen. The player shift-sells wheat until its price
 * reaches zero, buys bread at a rising price, and buys a book trade that needs a free buy slot.
 * VillagerExecuteTradePayload requests sent directly check the server's refusals for an unpayable
 * sale, a foreign villager, a short wallet and an out-of-stock wandering trader. The test sets the
 * fields host and b before the helpers use them. Each step builds on the balance, offer uses and
 * buy-slot contents left by the step before.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.sysania.client.screen.VillagerTradeScreen;
import net.sysania.data.WalletState;
import net.sysania.example.Host;
import net.sysania.menu.VillagerTradeMenu;
import net.sysania.net.VillagerExecuteTradePayload;

/** Selling and buying through the villager screen at book prices, refusals, and the buy slot on close. */
class VillagerTradeTest {
    private Host host;
    private ServerPlayer b;

    @Test
    void sellAndBuyThroughTheScreen(@TempDir Path game) {
        host = Host.start("fabric", game);
        b = host.join("B", 0, 64, 0);
        WalletState wallets = WalletState.get(host.server);
        wallets.add(b.getUUID(), 500);
        b.getInventory().add(new ItemStack(Items.WHEAT, 30));
        b.getInventory().add(new ItemStack(Items.BOOK, 1));
        Villager v = new Villager(b.level());
        v.setPos(1, 64, 0);
        b.level().addFreshEntity(v);
        ItemStack sharpness = new ItemStack(Items.ENCHANTED_BOOK);
        EnchantmentHelper.updateEnchantments(sharpness, m -> m.set(Enchantments.holder(Enchantments.SHARPNESS), 1));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.WHEAT, 20), Optional.empty(), new ItemStack(Items.EMERALD), 16, 0, 0f));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 6), 16, 0, 0f));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.of(new ItemCost(Items.BOOK, 1)), sharpness, 16, 0, 0f));
        host.startTrading(b, v);
        VillagerTradeMenu menu = (VillagerTradeMenu) b.containerMenu;

        // Sell wheat with shift: 0,05 + 0,04 + 0,03 + 0,02 + 0,01, then the village pays nothing.
        selectRow(0);
        Minecraft.getInstance().setShiftDown(true);
        host.click("Sell");
        Minecraft.getInstance().setShiftDown(false);
        assertEquals(25, b.getInventory().countItem(Items.WHEAT));
        // Five sales bring 25 cents and use 5 of the 30 wheat, and the offer counts each of them
        // as a use. No refusal was recorded along the way.
        assertEquals(515, wallets.balance(b.getUUID()));
        assertEquals(5, v.getOffers().get(0).getUses());
        assertEquals(0, v.getUnhappyCounter());
        assertTrue(host.shown().contains("No demand"), host.shown()::toString);
        // Asked again, nothing is payable: the villager shakes its head and nothing changes.
        execute(v, 0, 1);
        assertRefused(v, SoundEvents.VILLAGER_NO);
        assertEquals(25, b.getInventory().countItem(Items.WHEAT));
        assertEquals(515, wallets.balance(b.getUUID()));

        // Buy bread three times: 0,17, 0,18, 0,19.
        selectRow(1);
        host.click("Buy");
        host.click("Buy");
        host.click("Buy");
        // Each buy raises the bread price by one cent, so 515 - 54 = 461.
        assertEquals(515 - 17 - 18 - 19, wallets.balance(b.getUUID()));
        // Each purchase adds a single bread to the buy slot, not the offer's six, so three buys
        // leave a stack of 3.
        assertEquals(3, menu.resultStack().getCount());
        assertTrue(menu.resultStack().is(Items.BREAD));
        // After a tick, the client's copy of the menu is checked and must hold the same 3 bread.
        host.tick(1);
        assertEquals(3, host.screen().getMenu().getSlot(VillagerTradeMenu.RESULT_SLOT_INDEX).getItem().getCount());

        // A request naming another villager than the open menu's does nothing.
        Villager stranger = new Villager(b.level());
        stranger.setPos(2, 64, 0);
        b.level().addFreshEntity(stranger);
        // The stranger has no offers and is not the open menu's villager, so the request leaves
        // the balance at 461.
        execute(stranger, 1, 1);
        assertEquals(461, wallets.balance(b.getUUID()));
        assertEquals(3, menu.resultStack().getCount());

        // A buy the wallet cannot pay ends with nothing taken.
        wallets.set(b.getUUID(), 10);
        execute(v, 1, 1);
        assertEquals(10, wallets.balance(b.getUUID()));
        assertEquals(3, menu.resultStack().getCount());
        wallets.set(b.getUUID(), 461);
        host.tick(2);

        // The book can't join the bread in the buy slot: refused, nothing taken.
        v.setUnhappyCounter(0);
        b.level().sounds.clear();
        selectRow(2);
        host.click("Buy");
        assertRefused(v, SoundEvents.VILLAGER_NO);
        assertEquals(461, wallets.balance(b.getUUID()));
        assertEquals(1, b.getInventory().countItem(Items.BOOK));

        // Take the bread out (shift-click the buy slot), then the book trade goes through.
        host.clickSlot(VillagerTradeMenu.RESULT_SLOT_INDEX, true);
        assertEquals(3, b.getInventory().countItem(Items.BREAD));
        host.click("Buy");
        assertEquals(361, wallets.balance(b.getUUID()));
        assertEquals(0, b.getInventory().countItem(Items.BOOK));
        assertTrue(ItemStack.isSameItemSameComponents(sharpness, menu.resultStack()));

        // Closing drops what is left in the buy slot at the villager and frees it.
        host.screen().onClose();
        assertNull(v.getTradingPlayer());
        // The first item entity in the level is the dropped buy-slot stack. It must sit at the
        // villager's x, not the player's.
        ItemEntity dropped = (ItemEntity) b.level().entities.stream().filter(e -> e instanceof ItemEntity).findFirst().orElseThrow();
        assertTrue(ItemStack.isSameItemSameComponents(sharpness, dropped.getItem()));
        assertEquals(v.getX(), dropped.getX());
        assertEquals(0, b.getInventory().countItem(Items.ENCHANTED_BOOK));

        // A wandering trader out of stock shakes its head with its own sound.
        WanderingTrader trader = new WanderingTrader(b.level());
        trader.setPos(1, 64, 1);
        b.level().addFreshEntity(trader);
        // maxUses is 1 and one use is counted below, so the only offer is already out of stock.
        trader.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 6), 1, 0, 0f));
        trader.getOffers().get(0).increaseUses();
        host.startTrading(b, trader);
        b.level().sounds.clear();
        execute(trader, 0, 1);
        assertRefused(trader, SoundEvents.WANDERING_TRADER_NO);
        assertEquals(361, wallets.balance(b.getUUID()));
        assertTrue(((VillagerTradeMenu) b.containerMenu).resultStack().isEmpty());
    }

    /**
     * Clicks the on-screen point of a visible row, which selects that row for the Buy and Sell
     * buttons.
     */
    private void selectRow(int row) {
        double[] p = ((VillagerTradeScreen) host.screen()).visibleRowPoint(row);
        host.clickAt(p[0], p[1]);
    }

    /**
     * Sends a trade request for an offer index and quantity straight from the client, naming the
     * trader by entity id.
     */
    private static void execute(AbstractVillager v, int offer, int quantity) {
        ClientPlayNetworking.send(new VillagerExecuteTradePayload(v.getId(), offer, quantity));
    }

    /**
     * A refusal must set the trader's unhappy counter to 40. It must also have played exactly one
     * sound, the given one, since the level's sound list was last cleared.
     */
    private void assertRefused(AbstractVillager v, net.minecraft.sounds.SoundEvent sound) {
        assertEquals(40, v.getUnhappyCounter());
        Level level = b.level();
        assertEquals(1, level.sounds.size(), level.sounds::toString);
        assertEquals(sound, level.sounds.get(0).sound());
    }
}
