/*
 * Drives one player through the Trade Chest menu: staging a hotbar stack, being refused for a low
 * price or a full chest, listing, and reselecting the listed slot to edit or cancel it. It also
 * covers closing with a draft still in the stage. After that, an open buy order for wheat blocks
 * wheat from being listed, and SetListingPayload sets and clears a price without the buttons.
 * Refusals are read from the player's latest action-bar message, and prices are typed as text and
 * checked in cents.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.ItemKeys;
import net.sysania.data.WalletState;
import net.sysania.example.Host;
import net.sysania.menu.TradeChestMenu;
import net.sysania.net.PlaceBuyOrderPayload;
import net.sysania.net.SetListingPayload;
import net.sysania.platform.Services;

/** Listing from the stage slot, its refusals, editing, cancelling and closing; SetListingPayload. */
class SellListingTest {
    private static final int STAGE = TradeChestMenu.STAGE_SLOT_INDEX;
    private static final int HOTBAR_0 = 55;

    /** Empties the price field and types a new price, as a player would; the buttons follow on the next tick. */
    private static void price(Host host, String text) {
        EditBox box = host.widget("Price");
        host.click("Price");
        while (!box.getValue().isEmpty()) host.screen().keyPressed(new KeyEvent(KeyEvent.BACKSPACE));
        host.type("Price", text);
        host.tick(1);
    }

    private static String lastActionBar(ServerPlayer sp) {
        // Reads the newest message; if none has been sent, the get fails.
        return sp.actionBarMessages.get(sp.actionBarMessages.size() - 1).getString();
    }

    @Test
    void listFromTheStageThenEditCancelAndClose(@TempDir Path game) {
        Host host = Host.start("fabric", game);
        ServerPlayer a = host.join("Hanna", 0.5, 64, 0.5);
        BlockPos pos = new BlockPos(2, 64, 0);
        // The block is placed directly with flag 3 (update neighbours and send to clients) instead
        // of being converted.
        host.server.overworld().setBlock(pos, OpenTradeBlocks.TRADE_CHEST.defaultBlockState(), 3);
        TradeChestBlockEntity chest = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(pos);
        // Bread already fills slot 0, so the wheat listed later lands in slot 1.
        chest.setItem(0, new ItemStack(Items.BREAD, 2));
        a.getInventory().setItem(0, new ItemStack(Items.WHEAT, 16));
        host.use(a, pos);
        TradeChestMenu menu = (TradeChestMenu) a.containerMenu;

        // A shift-click moves the 16 wheat from the hotbar into the stage, as the check on
        // stageStack below shows.
        host.clickSlot(HOTBAR_0, true);
        host.tick(1);
        price(host, "0,02");
        host.click("List");
        // "0,02" is 2 cents, under the 3-cent minimum named in the message.
        assertEquals("§cMinimum sale price is 0,03 Emeralds.", lastActionBar(a));
        // With bread in slot 0, diamonds in slots 1 to SIZE-1 leave no slot free.
        for (int i = 1; i < TradeChestBlockEntity.SIZE; i++) chest.setItem(i, new ItemStack(Items.DIAMOND));
        // "1,5" is read as 150 cents, as the check on slot 1's listing shows.
        price(host, "1,5");
        host.click("List");
        assertEquals("§cTrade chest is full.", lastActionBar(a));
        // A refused listing leaves the whole stack in the stage.
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), menu.stageStack()));
        for (int i = 1; i < TradeChestBlockEntity.SIZE; i++) chest.setItem(i, ItemStack.EMPTY);
        host.click("List");
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), chest.getItem(1)));
        assertEquals(150, chest.getListing(1).unitPrice());
        assertTrue(menu.stageStack().isEmpty());

        // Clicking the listed slot shows a locked copy with its price; it cannot be taken out.
        host.clickSlot(1, false);
        host.tick(1);
        assertEquals("1,50", host.<EditBox>widget("Price").getValue());
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), host.screen().getMenu().getSlot(STAGE).getItem()));
        // Neither a plain click nor a shift-click on the stage takes the locked copy: nothing is
        // carried and the player still has no wheat.
        host.clickSlot(STAGE, false);
        host.clickSlot(STAGE, true);
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(0, a.getInventory().countItem(Items.WHEAT));
        // A price without a comma counts whole units, so "2" is 200 cents.
        price(host, "2");
        host.click("List");
        assertEquals(200, chest.getListing(1).unitPrice());
        host.click("Cancel");
        assertTrue(chest.getItem(1).isEmpty());
        assertNull(chest.getListing(1));
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), menu.stageStack()));
        // Clicking an empty slot drops the selection; the draft in the stage stays the player's.
        host.clickSlot(5, false);
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), menu.stageStack()));
        host.screen().onClose();
        // Closing hands the full draft of 16 wheat back to the inventory.
        assertEquals(16, a.getInventory().countItem(Items.WHEAT));

        // An open buy order for wheat stops wheat from being listed; a draft that no longer fits is dropped on close.
        host.use(a, pos);
        host.clickSlot(HOTBAR_0, true);
        // The wallet is set to 100 cents before the buy order payload for wheat is sent.
        WalletState.get(host.server).set(a.getUUID(), 100);
        Services.network().sendToServer(new PlaceBuyOrderPayload(ItemKeys.of(new ItemStack(Items.WHEAT)), 100, 1));
        price(host, "1");
        host.click("List");
        assertEquals("§cYou have an open buy order for this item. Cancel it before selling.", lastActionBar(a));
        // All 36 slots hold full diamond stacks, so closing cannot fit the draft and drops it into
        // a.dropped.
        for (int i = 0; i < 36; i++) a.getInventory().setItem(i, new ItemStack(Items.DIAMOND, 64));
        host.screen().onClose();
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), a.dropped.get(0)));

        // SetListingPayload lists a stack at its price and clears it with 0; a locked copy is discarded on close.
        host.use(a, pos);
        // Slot 0's bread is listed at 300 cents; sending 0 later clears the listing.
        Services.network().sendToServer(new SetListingPayload(0, 300));
        assertEquals(300, chest.getListing(0).unitPrice());
        host.clickSlot(0, false);
        Services.network().sendToServer(new SetListingPayload(0, 0));
        assertNull(chest.getListing(0));
        host.screen().onClose();
        // Closing after selecting slot 0 gives no bread to the player and drops nothing new; the 2
        // bread stay in the chest.
        assertEquals(0, a.getInventory().countItem(Items.BREAD));
        assertEquals(1, a.dropped.size());
        assertTrue(ItemStack.matches(new ItemStack(Items.BREAD, 2), chest.getItem(0)));
    }
}
