/*
 * Drives one wheat buy order from start to end through Host, by clicks and typing as whichever
 * player host.actAs last chose. A converts a chest and lists wheat from the hotbar. B places an
 * order from the item detail of B's own Trade Chest, sees it bound to chest slots, and cancels it
 * there. Wallets hold cents, and prices are typed with a comma, so 0,50 is 50. Each step asserts
 * on the server's WalletState, BuyOrderBook and chest slots, and on what B's screen shows, so the
 * steps only hold in this order.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.BuyOrderBook;
import net.sysania.data.WalletState;
import net.sysania.example.Host;

/** A buy order placed from the item detail, filled both ways, cancelled from the Trade Chest screen. */
class BuyOrderTest {
    /**
     * Set at the start of the test, before convert and list use it.
     */
    private Host host;

    @Test
    void placeFillBothWaysAndCancel(@TempDir Path game) {
        host = Host.start("fabric", game);
        ServerPlayer a = host.join("Alice", 0.5, 64, 0.5);
        ServerPlayer b = host.join("Bob", 20.5, 64, 0.5);
        BlockPos chestA = convert(a, new BlockPos(2, 64, 0));
        BlockPos chestB = convert(b, new BlockPos(22, 64, 0));
        TradeChestBlockEntity beA = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(chestA);
        TradeChestBlockEntity beB = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(chestB);
        WalletState wallets = WalletState.get(host.server);
        // 10000 cents covers the whole order of 100 × 50.
        wallets.add(b.getUUID(), 10000);
        // Only the 10 at 50 can match B's order at 0,50; the 5 at 60 are dearer.
        list(a, chestA, 10, "0,50");
        list(a, chestA, 5, "0,60");

        // B opens the wheat detail from B's own Trade Chest and places 100 at 0,50: 10 fill at once.
        host.actAs(b);
        host.use(b, chestB);
        host.type("Search", "wheat");
        // The offsets sum to (-172, -15) from the screen origin, the same point
        // MarketTest.clickRow(0) uses for the first market row.
        host.clickAt(host.screen().getGuiLeft() - 174 - 8 + 10, host.screen().getGuiTop() - 52 - 4 + 36 + 5);
        // Waits two ticks so the opened detail has its data before its fields are typed into.
        host.tick(2);
        host.type("Qty", "100");
        host.type("Price", "0,50");
        host.click("Place Offer");
        assertEquals("§aOrder placed: filled 10 of 100 immediately.", last(b));
        // The whole order is paid up front: 10000 − 100 × 50 = 5000, though only 10 were filled.
        assertEquals(5000, wallets.balance(b.getUUID()));
        // The 10 filled units cost 500, and A is credited 495.
        assertEquals(495, wallets.balance(a.getUUID()));
        assertEquals(90, BuyOrderBook.get(host.server).forBuyer(b.getUUID()).get(0).qtyRemaining());
        assertEquals(5, beA.getItem(1).getCount(), "the listing at 0,60 is not touched");
        assertTrue(beA.getItem(0).isEmpty());

        // The Trade Chest screen shows the bound slots with the wanted wheat and its quantity.
        host.click("Back");
        host.tick(2);
        // 54 + 36 = 90, the open quantity, spread over two of B's slots.
        assertEquals(54, beB.getBuyOrderQty(0));
        assertEquals(36, beB.getBuyOrderQty(1));
        assertTrue(host.shown().containsAll(List.of("54", "36")));
        var slot1 = host.screen().getMenu().slots.get(1);
        // Hovers the centre of slot 1, 8 pixels in from its corner, to read its tooltip.
        var g = Minecraft.getInstance().render(host.screen().getGuiLeft() + slot1.x + 8, host.screen().getGuiTop() + slot1.y + 8);
        assertEquals(List.of("Wheat", "§eBuy order: 36× @ 0,50 E", "§7Click to manage."), g.tooltip);
        host.screen().onClose();

        // A lists 20 more at 0,50: B's order takes them.
        list(a, chestA, 20, "0,50");
        // The 20 new units all go to the order: 90 − 20 = 70.
        assertEquals(70, BuyOrderBook.get(host.server).forBuyer(b.getUUID()).get(0).qtyRemaining());
        // 20 × 50 = 1000, of which A gets 990.
        assertEquals(495 + 990, wallets.balance(a.getUUID()));

        // B clicks a bound slot and cancels: 35,00 back, slots freed, the deliveries still land.
        host.actAs(b);
        host.use(b, chestB);
        host.clickSlot(1, false);
        host.click("Cancel buy order");
        // 70 open × 50 = 3500 cents are refunded, so B goes from 5000 to 8500.
        assertEquals("§aOrder cancelled. Refunded 35,00 Emeralds.", last(b));
        assertEquals(8500, wallets.balance(b.getUUID()));
        assertTrue(BuyOrderBook.get(host.server).forBuyer(b.getUUID()).isEmpty());
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            assertNull(beB.getBuyOrder(i));
            assertFalse(beB.isReserved(i));
        }
        // The 10 + 20 units already filled are still in transit when the order is cancelled; after
        // 400 ticks all 30 have landed.
        host.tick(400);
        int wheat = 0;
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) if (beB.getItem(i).is(Items.WHEAT)) wheat += beB.getItem(i).getCount();
        assertEquals(30, wheat);
    }

    /**
     * Returns the text of p's newest action-bar message, and throws an index error if p has none.
     */
    private String last(ServerPlayer p) {
        return p.actionBarMessages.get(p.actionBarMessages.size() - 1).getString();
    }

    /**
     * Places a chest facing east, converts it as p through its screen, closes the screen, and
     * returns pos so callers can keep it.
     */
    private BlockPos convert(ServerPlayer p, BlockPos pos) {
        host.actAs(p);
        host.placeChest(host.server.overworld(), pos, Direction.EAST);
        host.use(p, pos);
        host.click("Convert");
        host.screen().onClose();
        return pos;
    }

    /**
     * Overwrites p's first hotbar slot with count wheat, then lists that stack from the Trade
     * Chest at pos for price.
     */
    private void list(ServerPlayer p, BlockPos pos, int count, String price) {
        host.actAs(p);
        p.getInventory().setItem(0, new ItemStack(Items.WHEAT, count));
        host.use(p, pos);
        host.listFromHotbar(price);
        host.screen().onClose();
    }
}
