/*
 * Plays a full trading session through the host's client and then compares everything visible
 * before and after a restart. Two players convert chests and Alice lists bread. Bob deposits, buys
 * the bread, lists a diamond, bids for wheat and opens a villager trade. state() flattens wallets,
 * chest slots, orders, history, villager prices and Bob's screen into one string that must survive
 * the restart. The test then ticks the pending bread delivery to its exact arrival tick. A second
 * test drives MarketIndex dirty tracking directly, with no host.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.*;
import net.minecraft.world.item.trading.*;
import net.minecraft.world.level.Level;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.*;
import net.sysania.data.MarketIndex.SlotSnapshot;
import net.sysania.example.Host;

/** Wallets, orders, deliveries, the market index, history, villager prices and Trade Chests survive a restart. */
class PersistenceTest {
    Host host;

    @Test
    void tradingSurvivesRestart(@TempDir Path game) {
        host = Host.start("fabric", game);
        // Bob stands beside his own chest at x = 22, Alice beside hers at x = 2.
        ServerPlayer a = host.join("Alice", 0.5, 64, 0.5), b = host.join("Bob", 20.5, 64, 0.5);
        BlockPos chestA = convert(a, new BlockPos(2, 64, 0)), chestB = convert(b, new BlockPos(22, 64, 0));
        list(a, chestA, new ItemStack(Items.BREAD, 4), "1,50");

        // Bob deposits, buys Alice's bread from his chest's market panel, lists a diamond and bids for wheat.
        host.actAs(b);
        b.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        host.use(b, chestB);
        // The "+64" click is the deposit step; the 64 emeralds were put in hotbar slot 0 just
        // before.
        host.click("+64");
        openFirstMarketRow();
        Minecraft.getInstance().setShiftDown(true);
        // The click point is an offset from the screen's top-left corner, so it follows where the
        // screen is drawn; the shift flag is set just before it.
        host.clickAt(host.screen().getGuiLeft() + 16, host.screen().getGuiTop() + 142 + 9);
        list(b, chestB, new ItemStack(Items.DIAMOND, 1), "5,00");
        host.use(b, chestB);
        // Searching first makes wheat the first market row that openFirstMarketRow opens.
        host.type("Search", "wheat");
        openFirstMarketRow();
        host.type("Qty", "5");
        // The price uses a comma decimal and shows up later as "Wanted: 5x at 0,40".
        host.type("Price", "0,40");
        host.click("Place Offer");
        Villager villager = new Villager(host.server.overworld());
        // The offer takes 2 emeralds for 3 bread, with 12 uses, 1 experience and a 0.05 price
        // multiplier.
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), Optional.empty(), new ItemStack(Items.BREAD, 3), 12, 1, 0.05f));
        host.startTrading(b, villager);

        String before = state(a, b, chestA, chestB);
        // Both lines must appear before the restart, so the equality check below covers the offer
        // and the delivery in flight.
        assertTrue(before.contains("Wanted: 5x at 0,40") && before.contains("ETA: "), before);
        // Bob's first lock is read before the restart so the ticking afterwards can aim at its
        // arrival tick.
        long arrival = DeliveryQueue.get(host.server).buyerLocks(b.getUUID()).get(0).arrivalTick();
        host.restart();
        // Loading chests whose snapshots equal what was saved must leave the index clean.
        assertFalse(MarketIndex.get(host.server).isDirty(), "reloaded unchanged chests");
        // The players are fetched by UUID from the restarted server's player list instead of
        // reusing a and b.
        assertEquals(before, state(host.server.getPlayerList().getPlayer(a.getUUID()), host.server.getPlayerList().getPlayer(b.getUUID()), chestA, chestB));

        TradeChestBlockEntity be = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(chestB);
        // This runs after state(), which itself ticks twice, so game time is read fresh. For
        // example, arrival 1300 at game time 1000 ticks 299 times, which leaves the clock one tick
        // short and slot 0 still empty.
        host.tick((int) (arrival - host.server.overworld().getGameTime() - 1));
        assertTrue(be.getItem(0).isEmpty());
        // The last tick lands on the arrival tick, and the 4 bread appear in slot 0.
        host.tick(1);
        assertTrue(ItemStack.matches(new ItemStack(Items.BREAD, 4), be.getItem(0)));
    }

    @Test
    void marketIndexDirtiesOnlyWhenOwnerOrSlotsChange() {
        MarketIndex idx = new MarketIndex();
        GlobalPos pos = GlobalPos.of(Level.OVERWORLD, new BlockPos(2, 64, 0));
        UUID alice = UUID.randomUUID();
        // Each snapshot changes one thing (count, price, slot, item); putting an equal copy again changes nothing.
        for (SlotSnapshot s : List.of(new SlotSnapshot(1, new ItemStack(Items.BREAD, 4), 150), new SlotSnapshot(1, new ItemStack(Items.BREAD, 3), 150),
                new SlotSnapshot(1, new ItemStack(Items.BREAD, 3), 160), new SlotSnapshot(2, new ItemStack(Items.BREAD, 3), 160),
                new SlotSnapshot(2, new ItemStack(Items.WHEAT, 3), 160))) {
            // Each snapshot is put twice: first it differs from the one before and must dirty the
            // index, then an equal copy must not. setDirty(false) resets the flag between puts.
            for (boolean changed : new boolean[] {true, false}) {
                // The stack is copied, so equal content, not the same object, decides that nothing
                // changed.
                idx.put(pos, alice, List.of(new SlotSnapshot(s.slot(), s.stack().copy(), s.unitPrice())));
                assertEquals(changed, idx.isDirty());
                idx.setDirty(false);
            }
        }
        // Same slots under a new owner: the owner change alone must dirty the index.
        idx.put(pos, UUID.randomUUID(), idx.get(pos).slots());
        assertTrue(idx.isDirty());
        // Putting an empty slot list removes the position, so get then answers null.
        idx.put(pos, alice, List.of());
        assertNull(idx.get(pos));
    }

    /** Wallets, both chests slot by slot, the orders, the history, the villager prices and Bob's Trade Chest screen. */
    private String state(ServerPlayer a, ServerPlayer b, BlockPos... chests) {
        WalletState w = WalletState.get(host.server);
        StringBuilder s = new StringBuilder(w.balance(a.getUUID()) + " " + w.balance(b.getUUID()));
        for (BlockPos p : chests) {
            TradeChestBlockEntity be = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(p);
            s.append('\n').append(be.getOwnerUuid());
            // Every slot contributes its item, listing, reserved flag, buy order and order
            // quantity.
            for (int i = 0; i < TradeChestBlockEntity.SIZE; i++)
                s.append(' ').append(be.getItem(i)).append(be.getListing(i)).append(be.isReserved(i)).append(be.getBuyOrder(i)).append(be.getBuyOrderQty(i));
        }
        BuyOrderBook.get(host.server).all().forEach(o -> s.append('\n').append(List.of(o.id(), o.buyer(), o.unitPrice(), o.qtyRemaining(), o.destChest())));
        s.append('\n').append(TradeHistory.get(host.server).snapshot("minecraft:bread"));
        s.append('\n').append(VillagerPriceBook.CODEC.encode(VillagerPriceBook.get(host.server)));
        // Reading the screen last means each call opens Bob's chest (chests[1]) as Bob and
        // advances the server two ticks.
        host.actAs(b);
        host.use(b, chests[1]);
        host.tick(2);
        return s.append('\n').append(host.shown()).toString();
    }

    private void openFirstMarketRow() {
        host.tick(2);
        // The click is a fixed offset left of and above the screen's origin. The two ticks on each
        // side let the screen settle before the click and its result arrive after it.
        host.clickAt(host.screen().getGuiLeft() - 174 - 8 + 10, host.screen().getGuiTop() - 52 - 4 + 36 + 5);
        host.tick(2);
    }

    /**
     * Places a vanilla chest facing east and presses Convert while acting as p; returns pos so the
     * caller can keep it.
     */
    private BlockPos convert(ServerPlayer p, BlockPos pos) {
        host.actAs(p);
        host.placeChest(host.server.overworld(), pos, Direction.EAST);
        host.use(p, pos);
        host.click("Convert");
        return pos;
    }

    /**
     * Overwrites hotbar slot 0 with the stack, opens the chest and lists from the hotbar at a
     * comma-decimal price.
     */
    private void list(ServerPlayer p, BlockPos pos, ItemStack stack, String price) {
        host.actAs(p);
        p.getInventory().setItem(0, stack);
        host.use(p, pos);
        host.listFromHotbar(price);
    }
}
