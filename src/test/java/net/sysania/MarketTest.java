/*
 * Each test calls start first, which builds a fresh game with Trade Chests for A and B and puts
 * B's 20 emeralds, 2000 cents, into B's wallet. Prices and wallets are in cents. A listing is made
 * by putting a stack in a chest slot and sending SetListingPayload while the listing player has
 * that chest open. Buys go through clicks at fixed screen offsets or straight through payloads,
 * from the player last passed to h.actAs. Results are read from the server's wallets, delivery
 * queue, trade history and chests, from client caches, and from what B received: payloads,
 * action-bar messages and the text on screen.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.*;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.*;
import net.minecraft.world.item.enchantment.*;
import net.minecraft.world.item.trading.*;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.sysania.block.*;
import net.sysania.calories.spoilage.FoodFreshnessHelper;
import net.sysania.client.*;
import net.sysania.client.screen.*;
import net.sysania.data.*;
import net.sysania.example.Host;
import net.sysania.menu.MarketMenu;
import net.sysania.net.*;
import net.sysania.platform.Services;

/**
 * The market panel, item detail, buying, deliveries, trade history, live refresh and the rules they
 * rest on: A sells from a Trade Chest 10 blocks from B, who buys through the market panel and the
 * item detail of B's own Trade Chest.
 */
class MarketTest {
    Host h;
    ServerPlayer a, b, c;
    /**
     * The chests of A, B and C sit on one row at y 64, z 0, so only x differs.
     */
    final BlockPos ca = new BlockPos(10, 64, 0), cb = new BlockPos(22, 64, 0), cc = new BlockPos(40, 64, 0);

    /** A and B convert chests; B deposits 20 emeralds; A's Trade Chest screen is open. */
    private void start(Path dir, String n) {
        h = Host.start("fabric", dir);
        a = h.join("A" + n, 5.5, 64, 0.5);
        b = h.join("B" + n, 20.5, 64, 0.5);
        convert(a, ca);
        // The emeralds go into the hotbar before converting, so the +64 click on B's still-open
        // screen deposits all 20.
        b.getInventory().setItem(0, new ItemStack(Items.EMERALD, 20));
        convert(b, cb);
        h.click("+64");
        // Ends with A's Trade Chest open, so list calls made right after start reach ca.
        h.actAs(a);
        h.use(a, ca);
    }

    private void convert(ServerPlayer p, BlockPos at) {
        h.actAs(p);
        h.placeChest(h.server.overworld(), at, Direction.NORTH);
        h.use(p, at);
        h.click("Convert");
    }

    /** A third seller, C, 20 blocks from B. */
    private void startC(String n) {
        // The block is set straight to a Trade Chest, so no Convert click is needed, and C opening
        // it lets later list(cc, ...) calls reach it.
        c = h.join("C" + n, 60.5, 64, 0.5);
        h.server.overworld().setBlock(cc, OpenTradeBlocks.TRADE_CHEST.defaultBlockState(), 3);
        h.actAs(c);
        h.use(c, cc);
    }

    private TradeChestBlockEntity chest(BlockPos p) { return (TradeChestBlockEntity) h.server.overworld().getBlockEntity(p); }

    private void list(int slot, ItemStack s, int cents) { list(ca, slot, s, cents); }

    /**
     * The slot is filled on the server chest directly, but the payload carries only the slot and
     * the price, so at must be the chest the acting player has open.
     */
    private void list(BlockPos at, int slot, ItemStack s, int cents) {
        chest(at).setItem(slot, s);
        send(new SetListingPayload(slot, cents));
    }

    private static void send(CustomPacketPayload p) { Services.network().sendToServer(p); }

    /**
     * cents is the exact unit price to match. In these tests a qty of 0 buys as many as B's wallet
     * and chest room allow at that price.
     */
    private static void buy(String key, int cents, int qty) { send(new BuyListingPayload(key, cents, qty)); }

    private void openB() {
        h.actAs(b);
        h.use(b, cb);
    }

    /**
     * Market rows are the shown lines with the §l prefix, returned without it.
     */
    private List<String> rows() { return h.shown().stream().filter(s -> s.startsWith("§l")).map(s -> s.substring(2)).toList(); }

    /**
     * Rows are 26 pixels apart, the first at (-172, -15) from the screen origin.
     */
    private void clickRow(int i) { h.clickAt(h.screen().getGuiLeft() - 172, h.screen().getGuiTop() - 15 + i * 26); }

    /** Clicks the first grid cell of the item detail priced at {@code cents}. */
    private void clickCell(int cents, boolean shift) {
        // Takes the first cached grid entry at that price; if there is none, the loop runs past
        // the end and throws.
        var e = UniqueStacksCache.entries();
        int i = 0;
        while (e.get(i).unitPrice() != cents) i++;
        // Shift makes the click buy the whole stack rather than one item, and it is reset
        // afterwards so later clicks are plain.
        Minecraft.getInstance().setShiftDown(shift);
        // The grid has 9 cells per row, 18 pixels apart, from (16, 151); entry 10 is clicked at
        // (34, 169).
        h.clickAt(h.screen().getGuiLeft() + 16 + i % 9 * 18, h.screen().getGuiTop() + 151 + i / 9 * 18);
        Minecraft.getInstance().setShiftDown(false);
    }

    private static ItemStack potion(Holder<Potion> p) {
        ItemStack s = new ItemStack(Items.POTION);
        s.set(DataComponents.POTION_CONTENTS, new PotionContents(p));
        return s;
    }

    private static ItemStack enchanted(ItemStack s, ResourceKey<Enchantment> e1, int l1, ResourceKey<Enchantment> e2, int l2) {
        EnchantmentHelper.updateEnchantments(s, m -> m.set(Enchantments.holder(e1), l1));
        if (e2 != null) EnchantmentHelper.updateEnchantments(s, m -> m.set(Enchantments.holder(e2), l2));
        return s;
    }

    private long wallet(ServerPlayer p) { return WalletState.get(h.server).balance(p.getUUID()); }

    private <T> T last(Class<T> type) {
        return b.receivedPayloads.stream().filter(type::isInstance).map(type::cast).reduce((x, y) -> y).orElseThrow();
    }

    private String bar() { return b.actionBarMessages.get(b.actionBarMessages.size() - 1).getString(); }

    private void fillB(int from, int to, ItemStack s) { for (int i = from; i < to; i++) chest(cb).setItem(i, s.copy()); }

    private int count(BlockPos at, int slot) { return chest(at).getItem(slot).getCount(); }

    /** Wheat sales saved with the world before it starts. */
    private static void savedWheatHistory(Path dir, CharSequence points) throws Exception {
        Path f = dir.resolve("world/dimensions/minecraft/overworld/data/opentrade/trade_history.json");
        Files.createDirectories(f.getParent());
        // Each point has t in epoch milliseconds, p as the unit price in cents and q as the
        // quantity, as point builds it.
        Files.writeString(f, "{\"V\":2,\"History\":{\"minecraft:wheat\":[" + points + "]}}");
    }

    private static String point(long t, int p, int q) { return "{\"t\":" + t + ",\"p\":" + p + ",\"q\":" + q + "}"; }

    @Test
    void marketPanelAggregatesSearchesAndOpensDetail(@TempDir Path dir) {
        start(dir, "Panel");
        list(0, new ItemStack(Items.WHEAT, 10), 100);
        list(1, new ItemStack(Items.WHEAT, 5), 80);
        list(2, potion(Potions.STRENGTH), 200);
        list(3, potion(Potions.SWIFTNESS), 200);
        list(4, enchanted(new ItemStack(Items.ENCHANTED_BOOK), Enchantments.SHARPNESS, 5, null, 0), 500);
        openB();
        // Both wheat listings make a single row, shown as 10 + 5 = 15 at the lower price of 80;
        // the two potions stay apart.
        assertEquals(List.of("Wheat", "Sharpness V", "Potion of Strength", "Potion of Swiftness"), rows());
        assertTrue(h.shown().contains("15x for 0,80 Emeralds"), h.shown().toString());

        h.type("Search", "sharp");
        assertEquals(List.of("Sharpness V"), rows());
        // Search also finds items that have no listing, such as diamond here.
        h.<EditBox>widget("Search").setValue("diam");
        assertEquals(List.of("Diamond"), rows());
        h.<EditBox>widget("Search").setValue("");
        clickRow(0);
        assertInstanceOf(MarketScreen.class, h.screen());
        assertEquals("minecraft:wheat", ItemDetailCache.itemKey());

        openB();
        // Opened by payload, the market comes back as a MarketMenu with results filtered by the
        // text.
        send(new OpenMarketPayload("wheat"));
        assertInstanceOf(MarketMenu.class, b.containerMenu);
        var res = last(MarketResultsPayload.class).entries();
        assertEquals(List.of("minecraft:wheat"), res.stream().map(MarketResultsPayload.Entry::itemKey).toList());
        assertEquals(15, res.get(0).totalQty());
    }

    @Test
    void itemDetailShowsLevelsHistoryTradesGridAndBack(@TempDir Path dir) throws Exception {
        long now = System.currentTimeMillis(), day = 86_400_000L;
        StringBuilder pts = new StringBuilder();
        // Four old sales, 800, 200, 20 and 2 days ago, then forty sales i minutes ago at 100 + i
        // cents for i items: 44 in all.
        for (long age : new long[] {800 * day, 200 * day, 20 * day, 2 * day}) pts.append(point(now - age, 300, 64)).append(',');
        for (int i = 40; i >= 1; i--) pts.append(point(now - i * 60_000L, 100 + i, i)).append(i > 1 ? "," : "");
        savedWheatHistory(dir, pts);
        start(dir, "Detail");
        list(0, new ItemStack(Items.WHEAT, 10), 100);
        list(1, new ItemStack(Items.WHEAT, 5), 80);
        for (int i = 2; i < 7; i++) list(i, new ItemStack(Items.WHEAT), 90 + 10 * i);
        openB();
        clickRow(0);

        assertEquals(List.of(80, 100, 110, 120, 130, 140), ItemDetailCache.sells().stream().map(l -> l.unitPrice()).toList());
        assertTrue(h.shown().containsAll(List.of("§f5x for 0,80 Emeralds", "§f10x for 1,00 Emerald")), h.shown().toString());
        var trades = ItemDetailCache.recentTrades();
        // Only the 32 newest trades are kept, newest first: index 0 is one minute ago (101 for 1),
        // and index 31 is 32 minutes ago (132).
        assertEquals(List.of(32, 101, 1, 132), List.of(trades.size(), trades.get(0).unitPrice(), trades.get(0).qty(), trades.get(31).unitPrice()));
        assertEquals(101, ItemDetailCache.lastSalePrice());
        assertEquals(44, ItemDetailCache.history().size());
        assertEquals(List.of(80, 100, 110, 120, 130, 140, 150), UniqueStacksCache.entries().stream().map(e -> e.unitPrice()).toList());
        String[] tabs = {"D", "W", "M", "Y", "All"};
        // Each longer range adds one old point. D holds the 40 recent sales, and W, M, Y and All
        // add the 2-, 20-, 200- and 800-day sales, giving 40 to 44.
        for (int i = 0; i < tabs.length; i++) {
            h.click(tabs[i]);
            assertEquals(40 + i, ItemDetailCache.history().size(), tabs[i]);
        }
        int received = b.receivedPayloads.size();
        // All• is the tab already shown, so pressing it sends nothing.
        h.click("All•");
        assertEquals(received, b.receivedPayloads.size());
        h.type("Qty", "2");
        // 0,5 is read as 50 cents.
        h.type("Price", "0,5");
        h.click("Place Offer");
        h.tick(2);
        assertEquals(List.of(50, 2), List.of(ItemDetailCache.buys().get(0).unitPrice(), ItemDetailCache.buys().get(0).totalQty()));
        assertTrue(h.shown().contains("§f2x for 0,50 Emeralds"));

        h.click("Y");
        h.click("Back");
        assertInstanceOf(TradeChestScreen.class, h.screen());
        clickRow(0);
        // The server keeps Y for the next detail; the marked tab follows it, so All can be pressed.
        h.tick(1);
        h.click("All");
        assertEquals(44, ItemDetailCache.history().size());
        // With A as the owner of B's chest, Back closes to B's inventory rather than to a Trade
        // Chest screen.
        chest(cb).setOwnerUuid(a.getUUID());
        h.click("Back");
        assertSame(b.inventoryMenu, b.containerMenu);
        chest(cb).setOwnerUuid(b.getUUID());
        // When the market is opened by payload with no chest open, Back has no chest to return to
        // and closes it too.
        send(new OpenMarketPayload(""));
        h.click("Back");
        assertSame(b.inventoryMenu, b.containerMenu);
    }

    @Test
    void buyingFromTheGridAndByPayload(@TempDir Path dir) {
        start(dir, "Grid");
        list(0, new ItemStack(Items.WHEAT, 10), 100);
        list(1, new ItemStack(Items.WHEAT, 5), 80);
        list(2, new ItemStack(Items.WHEAT), 3000);
        startC("Grid");
        list(cc, 0, new ItemStack(Items.WHEAT, 10), 100);
        list(cc, 1, new ItemStack(Items.WHEAT, 10), 90);
        openB();
        clickRow(0);

        // One of A's 5 wheat at 80: B has 2000 − 80 = 1920, A gets 79, and 4 are left.
        clickCell(80, false);
        assertEquals(List.of(1920L, 79L, 4), List.of(wallet(b), wallet(a), count(ca, 1)));
        assertEquals(120, last(PendingDeliverySyncPayload.class).entries().get(0).ticksLeft());
        // Shift buys the other 4. At 4 × 80 = 320, B is left with 1600 and A gains 317, and the
        // emptied slot also loses its listing.
        clickCell(80, true);
        assertEquals(List.of(1600L, 79L + 317), List.of(wallet(b), wallet(a)));
        assertTrue(chest(ca).getItem(1).isEmpty() && chest(ca).getListing(1) == null);

        // The server price changes under the cached 3000 cell, so a buy at 3000 is refused.
        chest(ca).setListing(2, Listing.forSale(2900));
        clickCell(3000, false);
        assertEquals("§cThat listing's price changed or it was removed.", bar());
        // 2900 is more than B's 1600.
        clickCell(2900, false);
        assertEquals("§cNot enough emeralds or chest space.", bar());
        fillB(2, TradeChestBlockEntity.SIZE, new ItemStack(Items.DIAMOND, 64));
        clickCell(90, false);
        assertEquals("§cYour Trade Chest has no room for this item.", bar());
        // 60 wheat leaves room for 4: enough for one item, but not for C's stack of 10.
        chest(cb).setItem(2, new ItemStack(Items.WHEAT, 60));
        clickCell(90, true);
        assertEquals("§cCan't buy the whole stack — buy one at a time.", bar());
        assertEquals(List.of(1600L, 10, 1, 10, 10), List.of(wallet(b), count(ca, 0), count(ca, 2), count(cc, 0), count(cc, 1)));

        fillB(2, 26, ItemStack.EMPTY);
        chest(cb).setItem(26, new ItemStack(Items.WHEAT));
        chest(cb).setListing(26, Listing.forSale(100));
        // 7 at 100 come from A's slot 0 (10 → 3) before C's, and 1600 − 700 = 900.
        buy("minecraft:wheat", 100, 7);
        assertEquals(List.of(900L, 3, 10), List.of(wallet(b), count(ca, 0), count(cc, 0)));
        // A qty of 0 spends the rest: A's last 3 and 6 of C's (300 + 600). C's stack at 90 and B's
        // own listing are left alone.
        buy("minecraft:wheat", 100, 0);
        assertEquals(List.of(0L, 0, 4, 10, 1), List.of(wallet(b), count(ca, 0), count(cc, 0), count(cc, 1), count(cb, 26)));

        int bars = b.actionBarMessages.size();
        // With B's wallet empty, this click adds no action-bar message.
        clickCell(90, false);
        assertEquals(bars, b.actionBarMessages.size());
        // Naming the exact chest and slot still does not let B buy B's own listing.
        send(new BuyUniqueStackPayload(GlobalPos.of(Level.OVERWORLD, cb), 26, 100, 1));
        assertEquals("§cYou can't buy your own listing.", bar());
        b.closeContainer();
        send(new OpenMarketPayload("wheat"));
        buy("minecraft:wheat", 90, 1);
        assertEquals("§cOpen the market from your Trade Chest to buy.", bar());
        assertEquals(10, count(cc, 1));
    }

    @Test
    void deliveriesTopUpThenReservedThenFreeSlotsElseInventoryElseWait(@TempDir Path dir) {
        start(dir, "Delivery");
        for (int i = 0; i < 3; i++) list(i, new ItemStack(Items.WHEAT, 64), 5);
        startC("Delivery");
        list(cc, 0, new ItemStack(Items.BREAD), 5);
        openB();
        // B's slot 0 is listed, and the delivery counts below leave it at 10.
        list(cb, 0, new ItemStack(Items.WHEAT, 10), 500);
        buy("minecraft:wheat", 5, 64);
        buy("minecraft:bread", 5, 1);
        // The wheat from ca arrives in 6 s (120 ticks), and the bread from C's chest, farther
        // along the row, in 12 s.
        assertTrue(h.shown().containsAll(List.of("ETA: 6s", "ETA: 12s")), h.shown().toString());
        h.use(b, h.placeChest(h.server.overworld(), new BlockPos(22, 64, 4), Direction.NORTH));
        openB();
        assertTrue(h.shown().contains("ETA: 6s"), h.shown().toString());
        // One slot is reserved per delivery, skipping listed slot 0; the bread later lands in slot
        // 2.
        assertTrue(chest(cb).isReserved(1) && chest(cb).isReserved(2));
        // A diamond now blocks reserved slot 1, and slot 3 holds 60 wheat with room for 4.
        chest(cb).setItem(1, new ItemStack(Items.DIAMOND));
        chest(cb).setItem(3, new ItemStack(Items.WHEAT, 60));
        h.tick(120);
        // The 64 wheat tops slot 3 up by 4 and puts the other 60 in free slot 4, while slot 2
        // stays empty for the bread.
        assertEquals(List.of(10, 1, 0, 64, 60), IntStream.range(0, 5).mapToObj(i -> count(cb, i)).toList());
        assertTrue(chest(cb).getItem(4).is(Items.WHEAT));
        h.tick(120);
        assertTrue(chest(cb).getItem(2).is(Items.BREAD));

        // The chest is removed, and B's inventory is full except for 60 wheat: 4 top that stack
        // up, and the other 60 are dropped.
        buy("minecraft:wheat", 5, 64);
        b.getInventory().setItem(0, new ItemStack(Items.WHEAT, 60));
        for (int i = 1; i < 36; i++) b.getInventory().setItem(i, new ItemStack(Items.DIAMOND, 64));
        h.server.overworld().setBlock(cb, Blocks.AIR.defaultBlockState(), 3);
        h.tick(120);
        assertEquals(64, b.getInventory().getItem(0).getCount());
        assertEquals(60, b.dropped.get(b.dropped.size() - 1).getCount());

        // The new chest is full except for room for 4 in slot 1, and B is offline, so 4 land and
        // 60 wait in the queue.
        convert(b, cb);
        buy("minecraft:wheat", 5, 64);
        fillB(0, TradeChestBlockEntity.SIZE, new ItemStack(Items.DIAMOND, 64));
        chest(cb).setItem(1, new ItemStack(Items.WHEAT, 60));
        h.leave(b);
        h.tick(120);
        assertEquals(64, count(cb, 1));
        assertEquals(60, DeliveryQueue.get(h.server).snapshot(b.getUUID()).get(0).stack().getCount());
        // A slot freed later is used on the very next tick, which empties the queue.
        chest(cb).setItem(9, ItemStack.EMPTY);
        h.tick(1);
        assertEquals(60, count(cb, 9));
        assertTrue(DeliveryQueue.get(h.server).snapshot(b.getUUID()).isEmpty());
    }

    @Test
    void salesAreRecordedCappedSavedAndExported(@TempDir Path dir) throws Exception {
        StringBuilder pts = new StringBuilder();
        // 4095 saved sales; sale i is at time i, with price i and quantity 1.
        for (int i = 1; i <= 4095; i++) pts.append(i > 1 ? "," : "").append(point(i, i, 1));
        savedWheatHistory(dir, pts);
        start(dir, "History");
        list(0, new ItemStack(Items.WHEAT, 10), 100);
        list(1, potion(Potions.STRENGTH), 200);
        openB();
        long before = System.currentTimeMillis();
        // The sales of 3 and 2 make 4097 points. The oldest is dropped, so 4096 remain and the
        // first now has price 2.
        buy("minecraft:wheat", 100, 3);
        buy("minecraft:wheat", 100, 2);
        buy("minecraft:potion#minecraft:strength", 200, 1);
        List<TradePoint> kept = TradeHistory.get(h.server).snapshot("minecraft:wheat");
        TradePoint sale = kept.get(4095);
        assertEquals(List.of(4096, 2, 100, 2, 3), List.of(kept.size(), kept.get(0).unitPrice(), sale.unitPrice(), sale.qty(), kept.get(4094).qty()));
        assertTrue(sale.timestampMs() >= before && sale.timestampMs() <= System.currentTimeMillis());
        Path trade = dir.resolve("world/opentrade/trade");
        // The export file is named from the key with ':' and '#' turned into '_', and it ends with
        // the newest point in t, price and qty form.
        assertTrue(Files.readString(trade.resolve("minecraft_wheat.json")).endsWith("{\"t\": " + sale.timestampMs() + ", \"price\": 100, \"qty\": 2}\n  ]\n}\n"));
        assertTrue(Files.exists(trade.resolve("minecraft_potion_minecraft_strength.json")));

        h.restart();
        kept = TradeHistory.get(h.server).snapshot("minecraft:wheat");
        assertEquals(List.of(4096, 2, 2), List.of(kept.size(), kept.get(0).unitPrice(), kept.get(4095).qty()));
    }

    @Test
    void openScreensRefreshWithinTwoTicksAndSweepSpoilage(@TempDir Path dir) {
        start(dir, "Refresh");
        list(0, new ItemStack(Items.WHEAT, 10), 100);
        openB();
        clickRow(0);
        chest(ca).setItem(5, new ItemStack(Items.WHEAT, 3));
        chest(ca).setListing(5, Listing.forSale(70));
        // A listing changed straight on the server is not shown at once, only two ticks later.
        assertFalse(h.shown().contains("§f3x for 0,70 Emeralds"));
        h.tick(2);
        assertTrue(h.shown().contains("§f3x for 0,70 Emeralds"), h.shown().toString());
        // The new stack at 70 is the cheapest, so it heads the grid.
        assertEquals(70, UniqueStacksCache.entries().get(0).unitPrice());

        ItemStack bread = new ItemStack(Items.BREAD);
        FoodFreshnessHelper.setCreatedTime(bread, -1_000_000L);
        int[] t = new int[2];
        // Counts the ticks until slot 20 turns to rotten flesh, twice. The second count starts
        // just after a sweep, so it measures a full period of 60 ticks, while the first is only
        // bounded.
        for (int k = 0; k < 2; k++) {
            chest(ca).setItem(20, bread.copy());
            while (!chest(ca).getItem(20).is(Items.ROTTEN_FLESH) && t[k] < 100) { h.tick(1); t[k]++; }
        }
        assertTrue(t[0] <= 62, "first sweep after " + t[0]);
        assertEquals(60, t[1]);

        h.click("Back");
        chest(cb).setItem(4, new ItemStack(Items.BREAD));
        chest(cb).setListing(4, Listing.forSale(300));
        // 2000 + 500 = 2500 cents, shown as 25,00 Emeralds.
        WalletState.get(h.server).add(b.getUUID(), 500);
        chest(ca).setItem(6, new ItemStack(Items.DIAMOND, 2));
        chest(ca).setListing(6, Listing.forSale(400));
        // Stays -1 until the cache learns of slot 4's listing, two ticks later.
        assertEquals(-1, ListingCache.unitPriceFor(4));
        h.tick(2);
        assertEquals(300, ListingCache.unitPriceFor(4));
        assertTrue(h.shown().containsAll(List.of("25,00 Emeralds", "2x for 4,00 Emeralds")), h.shown().toString());

        Villager villager = new Villager(b.level());
        villager.setPos(21.5, 64, 1.5);
        b.level().addFreshEntity(villager);
        // A villager offer with 12 uses is shown as what is left: 12, then 12 − 5 = 7 two ticks
        // after the uses.
        MerchantOffer offer = new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 4), 12, 0, 0f);
        villager.getOffers().add(offer);
        h.startTrading(b, villager);
        assertTrue(h.shown().stream().anyMatch(l -> l.startsWith("12x for")), h.shown().toString());
        for (int i = 0; i < 5; i++) offer.increaseUses();
        h.tick(2);
        assertTrue(h.shown().stream().anyMatch(l -> l.startsWith("7x for")), h.shown().toString());
    }

    @Test
    void sellerNetRoomInTheBuyersChestAndDeliveryTicks(@TempDir Path dir) {
        start(dir, "Room");
        list(0, new ItemStack(Items.DIAMOND), 250);
        list(1, new ItemStack(Items.BREAD), 3);
        for (int i = 2; i < 5; i++) list(i, new ItemStack(Items.WHEAT, 64), 3);
        openB();
        // A nets 248 for the sale at 250 and 2 for the sale at 3, 250 in all.
        buy("minecraft:diamond", 250, 1);
        assertEquals(248, wallet(a));
        buy("minecraft:bread", 3, 1);
        assertEquals(250, wallet(a));

        // Slots 0 and 1 are reserved for those deliveries, slot 2 is listed: none of them is room.
        assertTrue(chest(cb).isReserved(0) && chest(cb).isReserved(1));
        list(cb, 2, new ItemStack(Items.WHEAT, 10), 500);
        // Room for wheat in B's chest: 24 beside the 40 in slot 24, plus two empty slots after it,
        // makes 24 + 64 + 64 = 152.
        fillB(3, 24, new ItemStack(Items.DIAMOND, 64));
        chest(cb).setItem(24, new ItemStack(Items.WHEAT, 40));
        buy("minecraft:wheat", 3, 0);
        assertEquals(192 - 152, count(ca, 2) + count(ca, 3) + count(ca, 4));
        // 2000 − 250 − 3 − 152 × 3 = 1291.
        assertEquals(2000 - 253 - 456, wallet(b));

        GlobalPos here = GlobalPos.of(Level.OVERWORLD, ca), nether = GlobalPos.of(Level.NETHER, ca);
        // 120 ticks for 10 blocks, 20 for 1, and 12000 between the same position in the overworld
        // and in the nether.
        assertEquals(List.of(120L, 20L, 12_000L), List.of(DeliveryQueue.ticksForDistance(10), DeliveryQueue.ticksForDistance(1),
                DeliveryQueue.ticksForDistance(DeliveryQueue.distanceBetween(here, nether))));
    }

    @Test
    void liquidityOrderThinnedHistoryAndItemKeys(@TempDir Path dir) throws Exception {
        long old = System.currentTimeMillis() - 40 * 86_400_000L;
        StringBuilder pts = new StringBuilder();
        for (int i = 1; i <= 500; i++) pts.append(i > 1 ? "," : "").append(point(old + i, i, 1));
        savedWheatHistory(dir, pts);
        start(dir, "Liquidity");
        list(0, potion(Potions.STRENGTH), 3);
        list(1, potion(Potions.STRENGTH), 3);
        list(2, new ItemStack(Items.CHEST, 20), 3);
        list(3, new ItemStack(Items.WHEAT, 5), 3);
        list(4, new ItemStack(Items.BREAD, 5), 3);
        openB();
        buy("minecraft:potion#minecraft:strength", 3, 1);
        // A buy order for one diamond at 10 cents, though no diamond is listed.
        send(new PlaceBuyOrderPayload("minecraft:diamond", 10, 1));
        openB();
        // Diamond gets a row, shown as Wanted, from the buy order alone.
        assertEquals(List.of("Potion of Strength", "Chest", "Bread", "Wheat", "Diamond"), rows());
        assertTrue(h.shown().contains("Wanted: 1x at 0,10 ..."), h.shown().toString());
        clickRow(3);
        var hist = ItemDetailCache.history();
        // The 500 old points are thinned to between 100 and 121, and the newest one, at price 500,
        // is kept.
        assertTrue(hist.size() >= 100 && hist.size() <= 121, "" + hist.size());
        assertEquals(500, hist.get(hist.size() - 1).unitPrice());

        ItemStack book1 = enchanted(new ItemStack(Items.ENCHANTED_BOOK), Enchantments.SHARPNESS, 5, Enchantments.EFFICIENCY, 3);
        ItemStack book2 = enchanted(new ItemStack(Items.ENCHANTED_BOOK), Enchantments.EFFICIENCY, 3, Enchantments.SHARPNESS, 5);
        ItemStack sword = enchanted(new ItemStack(Items.IRON_SWORD), Enchantments.EFFICIENCY, 3, Enchantments.SHARPNESS, 5);
        // Keys list the enchantments after '#' as id:level in one fixed order, however they were
        // added.
        String bookKey = "minecraft:enchanted_book#minecraft:efficiency:3#minecraft:sharpness:5";
        assertEquals(List.of(bookKey, bookKey, "minecraft:iron_sword#minecraft:efficiency:3#minecraft:sharpness:5"),
                List.of(ItemKeys.of(book1), ItemKeys.of(book2), ItemKeys.of(sword)));
        assertEquals("minecraft:potion#minecraft:swiftness", ItemKeys.of(potion(Potions.SWIFTNESS)));
        // sample builds a stack from a key, and that stack maps back to the same key.
        for (String k : List.of(bookKey, "minecraft:potion#minecraft:strength"))
            assertEquals(k, ItemKeys.of(ItemKeys.sample(k, h.server.registryAccess())));
    }
}
