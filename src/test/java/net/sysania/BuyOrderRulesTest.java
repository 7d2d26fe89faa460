/*
 * Tests buy orders on Fabric through the same payloads the client sends. It covers placement and
 * its refusals, escrow taken from the wallet, top-ups, cancel refunds, capping to chest room, how
 * a new listing fills bids, and how a later sync frees finished bindings. A third test drives slot
 * allocation, delivery-slot choice and book order directly on objects. Prices are in cents and
 * quantities in items.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.BuyOrder;
import net.sysania.data.BuyOrderBook;
import net.sysania.data.Listing;
import net.sysania.data.WalletState;
import net.sysania.example.Host;
import net.sysania.net.CancelBuyOrderPayload;
import net.sysania.net.PlaceBuyOrderPayload;
import net.sysania.platform.Services;

/** Buy order rules: placement and its refusals, escrow, fill order, cancel refunds, stale bindings, slot choice. */
class BuyOrderRulesTest {
    /**
     * Each test starts its own Host and keeps it here for the helpers.
     */
    private Host host;

    @Test
    void placementEscrowTopUpRefusalsAndCancel(@TempDir Path game) {
        host = Host.start("fabric", game);
        ServerPlayer b = host.join("Bea", 20.5, 64, 0.5);
        ServerPlayer c = host.join("Cid", 40.5, 64, 0.5);
        WalletState wallets = WalletState.get(host.server);
        wallets.add(b.getUUID(), 10000);
        wallets.add(c.getUUID(), 10000);
        BuyOrderBook book = BuyOrderBook.get(host.server);

        place(b, "minecraft:wheat", 50, 100);
        // No chest has been converted yet, so placement is refused before anything is escrowed.
        assertEquals("§cOpen the market from your Trade Chest first.", last(b));
        TradeChestBlockEntity be = convert(b, new BlockPos(22, 64, 0));
        place(b, "minecraft:wheat", 2, 100);
        assertEquals("§cMinimum order price is 0,03 Emeralds.", last(b));
        // 50 cents times 201 is 10050, more than the 10000 in the wallet, so the order is refused
        // and nothing changes.
        place(b, "minecraft:wheat", 50, 201);
        assertEquals("§cNot enough Emeralds to escrow that order.", last(b));
        assertEquals(10000, wallets.balance(b.getUUID()));
        assertTrue(book.all().isEmpty());
        assertNull(be.getBuyOrder(0));

        place(b, "minecraft:wheat", 50, 100);
        assertEquals("§aBuy order placed for 100× at 0,50 each.", last(b));
        // Buying 100 at 50 escrows 5000 of the 10000. The order binds slots 0 and 1 for 64 and 36
        // and reserves both.
        assertEquals(5000, wallets.balance(b.getUUID()));
        UUID id = book.forBuyer(b.getUUID()).get(0).id();
        assertEquals(List.of(id, 64, true, id, 36, true), List.of(be.getBuyOrder(0), be.getBuyOrderQty(0), be.isReserved(0),
                be.getBuyOrder(1), be.getBuyOrderQty(1), be.isReserved(1)));
        // The same price tops up the order, its own slot first; another price is refused.
        place(b, "minecraft:wheat", 50, 40);
        // Topping up by 40 at the same price fills slot 1 from 36 to 64 and gives slot 2 the other
        // 12, for 140 in all. The extra 2000 leaves the wallet at 3000.
        assertEquals(140, book.get(id).qtyRemaining());
        assertEquals(List.of(64, 64, 12), List.of(be.getBuyOrderQty(0), be.getBuyOrderQty(1), be.getBuyOrderQty(2)));
        assertEquals(3000, wallets.balance(b.getUUID()));
        place(b, "minecraft:wheat", 40, 10);
        assertEquals("§cYou already have a buy order for this item at 0,50 E. Cancel it first to use a different price.", last(b));
        // No listing of an item with an open order, no order for an item being listed.
        list(b, be.getBlockPos(), Items.WHEAT, 5, "0,70");
        assertEquals("§cYou have an open buy order for this item. Cancel it before selling.", last(b));
        list(b, be.getBlockPos(), Items.BREAD, 5, "0,70");
        place(b, "minecraft:bread", 70, 5);
        assertEquals("§cYou have an active sell listing for this item. Cancel it before buying.", last(b));
        assertEquals(1, book.all().size());

        // Cancel: only the buyer's own, refunding the whole remaining escrow and freeing the slots.
        TradeChestBlockEntity cbe = convert(c, new BlockPos(42, 64, 0));
        send(c, new CancelBuyOrderPayload(id));
        // A cancel sent by another player leaves the order as it was.
        assertEquals(140, book.get(id).qtyRemaining());
        send(b, new CancelBuyOrderPayload(id));
        // The refund is the 140 remaining at 50, which is 7000 cents and brings the wallet back to
        // 10000.
        assertEquals("§aOrder cancelled. Refunded 70,00 Emeralds.", last(b));
        assertEquals(10000, wallets.balance(b.getUUID()));
        for (int i = 0; i < 3; i++) assertEquals(List.of(false, false), List.of(be.getBuyOrder(i) != null, be.isReserved(i)));

        // With one free slot the order is capped to a stack.
        for (int i = 1; i < TradeChestBlockEntity.SIZE; i++) cbe.setItem(i, new ItemStack(Items.DIAMOND));
        place(c, "minecraft:wheat", 50, 100);
        assertEquals("§aBuy order placed for 64× at 0,50 each. §7(capped from 100 — chest capacity)", last(c));
        // Capped at 64 items, the escrow is 64 × 50 = 3200.
        assertEquals(10000 - 3200, wallets.balance(c.getUUID()));
        // Its own bound slot is the room that a later listing at its price fills.
        list(b, be.getBlockPos(), Items.WHEAT, 5, "0,50");
        // The 5 wheat listed at the order's price go straight to it, so 64 − 5 = 59 both in the
        // book and on slot 0's binding.
        assertEquals(List.of(59, 59), List.of(book.forBuyer(c.getUUID()).get(0).qtyRemaining(), cbe.getBuyOrderQty(0)));
    }

    @Test
    void listingFillsBidsAtItsPriceOlderFirstAndSyncFreesStaleBindings(@TempDir Path game) {
        host = Host.start("fabric", game);
        ServerPlayer a = host.join("Ada", 0.5, 64, 0.5);
        ServerPlayer b = host.join("Ben", 20.5, 64, 0.5);
        ServerPlayer c = host.join("Cal", 40.5, 64, 0.5);
        ServerPlayer d = host.join("Dot", 60.5, 64, 0.5);
        BlockPos chestA = convert(a, new BlockPos(2, 64, 0)).getBlockPos();
        TradeChestBlockEntity beB = convert(b, new BlockPos(22, 64, 0));
        TradeChestBlockEntity beC = convert(c, new BlockPos(42, 64, 0));
        convert(d, new BlockPos(62, 64, 0));
        WalletState wallets = WalletState.get(host.server);
        for (ServerPlayer p : List.of(b, c, d)) wallets.add(p.getUUID(), 10000);
        BuyOrderBook book = BuyOrderBook.get(host.server);

        place(b, "minecraft:wheat", 50, 10);
        // The tick makes the first order older than the ones placed after it.
        host.tick(1);
        place(c, "minecraft:wheat", 50, 69);
        place(d, "minecraft:wheat", 60, 10);
        // The 64 wheat at 50 fill the older order's 10 first, then 54 of the next order's 69,
        // leaving 15. The 60-cent bid does not match the price and is untouched. The filled
        // chest's slot 0 binding drops to 10, and slot 1 stays at 5.
        list(a, chestA, Items.WHEAT, 64, "0,50");
        assertTrue(book.forBuyer(b.getUUID()).isEmpty(), "the older bid fills first");
        assertEquals(15, book.forBuyer(c.getUUID()).get(0).qtyRemaining());
        assertEquals(10, book.forBuyer(d.getUUID()).get(0).qtyRemaining(), "a bid at another price is left alone");
        assertEquals(List.of(10, 5), List.of(beC.getBuyOrderQty(0), beC.getBuyOrderQty(1)));
        list(a, chestA, Items.WHEAT, 10, "0,50");
        assertEquals(5, book.forBuyer(c.getUUID()).get(0).qtyRemaining());
        // The three fills of 10, 54 and 10 at 50 cents come to 500, 2700 and 500, credited as 495,
        // 2673 and 495.
        assertEquals(495 + 2673 + 495, wallets.balance(a.getUUID()));

        // B's order is gone and C's first slot got all it was bound for: the next sync frees both.
        host.tick(500);
        // After the deliveries land, the first buyer's slot 0 holds 10 and the second buyer's
        // holds 64.
        assertEquals(10, beB.getItem(0).getCount());
        assertEquals(64, beC.getItem(0).getCount());
        // Opening each chest syncs its bindings. The finished order's slot and the fully delivered
        // slot lose their order, while slot 1 keeps its 5.
        host.use(b, beB.getBlockPos());
        host.use(c, beC.getBlockPos());
        assertNull(beB.getBuyOrder(0));
        assertNull(beC.getBuyOrder(0));
        assertEquals(5, beC.getBuyOrderQty(1));
    }

    @Test
    void slotAllocationDeliverySlotAndBookOrder(@TempDir Path game) {
        Host.start("fabric", game);
        // The block entity is built standalone and not placed in a level; Host.start runs first so
        // the mod is loaded before its block is used.
        TradeChestBlockEntity be = new TradeChestBlockEntity(new BlockPos(0, 0, 0), OpenTradeBlocks.TRADE_CHEST.defaultBlockState());
        UUID mine = UUID.randomUUID(), other = UUID.randomUUID();
        be.setItem(0, new ItemStack(Items.WHEAT, 5));
        be.setListing(0, Listing.forSale(50));
        be.setReserved(1, true);
        be.setItem(2, new ItemStack(Items.DIAMOND));
        bind(be, 3, other, 10);
        bind(be, 5, mine, 40);
        ItemStack wheat = new ItemStack(Items.WHEAT);
        // Slot 0 is listed, 1 reserved, 2 holds a diamond and 3 is bound to another order. With
        // merge set, the own bound slot 5 is topped from 40 to 64 (24), then slots 4 and 6 take 64
        // and 62, which sums to 150. Without merge, slot 5 is skipped as well, and slots 4, 6 and
        // 7 take 64, 64 and 22.
        assertEquals(List.of(List.of(5, 24), List.of(4, 64), List.of(6, 62)), alloc(be, wheat, 150, mine));
        assertEquals(List.of(List.of(4, 64), List.of(6, 64), List.of(7, 22)), alloc(be, wheat, 150, null));

        // A delivery goes to the bound slot with most left to fill, the lowest on ties, that can take it.
        bind(be, 8, mine, 40);
        bind(be, 9, mine, 60);
        be.setItem(9, new ItemStack(Items.BREAD));
        bind(be, 10, mine, 60);
        be.setItem(10, new ItemStack(Items.WHEAT, 64));
        // Slots 5 and 8 are bound for 40 each and both can take wheat. Slot 9 holds bread and slot
        // 10 is a full wheat stack, so the tie goes to the lower slot, 5.
        assertEquals(5, be.pickBoundSlotForDelivery(mine, wheat.copyWithCount(3)));
        be.setItem(8, new ItemStack(Items.WHEAT, 10));
        be.setBuyOrderQty(8, 41);
        // Raising slot 8's bound quantity to 41 makes it the larger, even with 10 wheat already
        // inside.
        assertEquals(8, be.pickBoundSlotForDelivery(mine, wheat.copyWithCount(3)));

        // The order book: highest bid first, older first on ties.
        BuyOrderBook book = new BuyOrderBook();
        GlobalPos at = GlobalPos.of(Level.OVERWORLD, new BlockPos(0, 0, 0));
        BuyOrder low = new BuyOrder(UUID.randomUUID(), mine, "minecraft:wheat", wheat, 5, 1, at, 1);
        BuyOrder newer = new BuyOrder(UUID.randomUUID(), mine, "minecraft:wheat", wheat, 9, 1, at, 3);
        BuyOrder older = new BuyOrder(UUID.randomUUID(), other, "minecraft:wheat", wheat, 9, 1, at, 2);
        for (BuyOrder o : List.of(low, newer, older)) book.put(o);
        book.put(new BuyOrder(UUID.randomUUID(), other, "minecraft:bread", wheat, 20, 1, at, 0));
        // Orders sort by price, 9 before 5, and on equal price by the last constructor value, 2
        // before 3. The bread order has another key and is left out.
        assertEquals(List.of(older, newer, low), book.forItemHighestFirst("minecraft:wheat"));
    }

    private static void bind(TradeChestBlockEntity be, int slot, UUID order, int qty) {
        be.setBuyOrder(slot, order);
        be.setBuyOrderQty(slot, qty);
    }

    private static List<List<Integer>> alloc(TradeChestBlockEntity be, ItemStack sample, int qty, UUID merge) {
        // Each allocation entry is a slot index followed by the quantity assigned to that slot.
        return be.allocateBuyOrderSlots(sample, qty, merge).stream().map(e -> List.of(e[0], e[1])).toList();
    }

    private void place(ServerPlayer p, String key, int price, int qty) {
        send(p, new PlaceBuyOrderPayload(key, price, qty));
    }

    private void send(ServerPlayer p, CustomPacketPayload payload) {
        host.actAs(p);
        // sendToServer sends as the current local client, so actAs must switch to p first.
        Services.network().sendToServer(payload);
    }

    private String last(ServerPlayer p) {
        return p.actionBarMessages.get(p.actionBarMessages.size() - 1).getString();
    }

    /**
     * Places a vanilla chest and clicks Convert on its screen, then closes and reopens it so the
     * open screen is the Trade Chest's.
     */
    private TradeChestBlockEntity convert(ServerPlayer p, BlockPos pos) {
        host.actAs(p);
        host.placeChest(host.server.overworld(), pos, Direction.EAST);
        host.use(p, pos);
        host.click("Convert");
        host.screen().onClose();
        host.use(p, pos);
        return (TradeChestBlockEntity) host.server.overworld().getBlockEntity(pos);
    }

    private void list(ServerPlayer p, BlockPos pos, net.minecraft.world.item.Item item, int count, String price) {
        host.actAs(p);
        p.getInventory().setItem(0, new ItemStack(item, count));
        host.use(p, pos);
        // The stack was put in hotbar slot 0 just before, and listFromHotbar shift-clicks that
        // slot into the stage.
        host.listFromHotbar(price);
        host.screen().onClose();
    }
}
