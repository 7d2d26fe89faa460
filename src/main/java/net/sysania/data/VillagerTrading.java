package net.sysania.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.sysania.menu.VillagerTradeMenu;
import net.sysania.net.VillagerTradesSyncPayload;

public final class VillagerTrading {
    private VillagerTrading() {
    }

    /**
     * Opens {@code villager}'s trading menu for {@code player}; returns whether it opened
     * (false on the client side or when the villager has no offers).
     */
    public static boolean open(AbstractVillager villager, ServerPlayer player, Component title) {
        // Offers and menus only exist on the server; a client-side call opens nothing and reports
        // false.
        if (villager.level().isClientSide()) return false;
        MerchantOffers offers = villager.getOffers();
        if (offers == null || offers.isEmpty()) return false;
        // The trading player is set before the menu opens so the villager is already bound to this
        // player when the menu is built.
        villager.setTradingPlayer(player);
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return title;
            }

            @Override
            public AbstractContainerMenu createMenu(int sync, Inventory inv, Player p) {
                return new VillagerTradeMenu(sync, inv, villager);
            }
        });
        return true;
    }

    /**
     * Daily drift of the price book toward each good's estimate: the trade history when it has
     * one, otherwise the book's own baseline.
     */
    public static void driftDaily(MinecraftServer server) {
        // The estimate function runs once per key the book holds; a key with no recorded trade
        // falls back to the book's own baseline, not to the vanilla seed.
        VillagerPriceBook book = VillagerPriceBook.get(server);
        TradeHistory history = TradeHistory.get(server);
        book.driftTowardEstimated(server, key -> {
            int fromHistory = estimatedFromHistory(history, key);
            return fromHistory > 0 ? fromHistory : book.baseline(key);
        });
    }

    /**
     * Builds one client row per priceable offer. Rows keep their original offer index, so the list
     * can skip indices where convert returned null.
     */
    public static List<VillagerTradesSyncPayload.Entry> snapshot(ServerPlayer sp, AbstractVillager villager) {
        MerchantOffers offers = villager.getOffers();
        List<VillagerTradesSyncPayload.Entry> out = new ArrayList<>();
        if (offers == null) return out;

        MinecraftServer server = sp.server;
        VillagerPriceBook book = VillagerPriceBook.get(server);
        TradeHistory history = TradeHistory.get(server);

        for (int i = 0; i < offers.size(); i++) {
            Converted c = convert(offers.get(i), i);
            if (c == null) continue;
            int estimated = estimatedValue(history, c.priceKey, c.seedCents);
            // getOrCreate may add a missing key to the book, seeded with the estimate, so even
            // viewing the menu can grow the book.
            int raw = book.getOrCreate(c.priceKey, estimated);
            int unitPrice = quotedPrice(c.playerSelling, raw, estimated);
            out.add(new VillagerTradesSyncPayload.Entry(
                    c.offerIndex, c.goods, c.extra, c.playerSelling, unitPrice, estimated,
                    offers.get(i).getUses(), offers.get(i).getMaxUses()));
        }
        return out;
    }

    /**
     * Performs up to {@code quantity} units (at most 64) on one offer, server-authoritative.
     * Returns the units that completed. Every iteration re-reads the price book and re-checks
     * stock, funds, inputs and output space before anything changes.
     */
    public static int execute(ServerPlayer sp, AbstractVillager villager, VillagerTradeMenu menu,
                              int offerIndex, int quantity) {
        if (quantity <= 0) return 0;
        if (!villager.stillValid(sp)) return 0;
        MerchantOffers offers = villager.getOffers();
        if (offers == null || offerIndex < 0 || offerIndex >= offers.size()) return 0;
        MerchantOffer offer = offers.get(offerIndex);

        Converted c = convert(offer, offerIndex);
        if (c == null) return 0;

        MinecraftServer server = sp.server;
        VillagerPriceBook book = VillagerPriceBook.get(server);
        TradeHistory history = TradeHistory.get(server);
        WalletState wallets = WalletState.get(server);

        int done = 0;
        // No more than 64 units per call, however large the quantity asked for.
        int cap = Math.min(quantity, 64);
        for (int n = 0; n < cap; n++) {
            // Each completed unit calls notifyTrade, which adds uses, so stock is checked again on
            // every pass.
            if (offer.isOutOfStock()) {
                // The head shake plays only when nothing got done; a partial run just stops with
                // no sound.
                if (done == 0) refuse(villager);
                break;
            }
            // The estimate and price are read again each unit because book.adjust changes the
            // price after each trade.
            int estimated = estimatedValue(history, c.priceKey, c.seedCents);
            int raw = book.getOrCreate(c.priceKey, estimated);
            int unitPrice = quotedPrice(c.playerSelling, raw, estimated);
            if (c.playerSelling && unitPrice < VillagerPriceBook.MIN_CENTS) {
                // A sale the village would pay nothing for is refused rather than done for free.
                if (done == 0) refuse(villager);
                break;
            }

            if (c.playerSelling) {
                // The item is taken before any money is paid; if the player has none left the loop
                // ends with nothing changed.
                if (!takeOne(sp.getInventory(), c.takeCost)) break;
                wallets.add(sp.getUUID(), unitPrice);
                // A sale moves the book price down by one step and a purchase moves it up, so a
                // long run of either drifts the price as it goes.
                book.adjust(c.priceKey, -1, estimated);
            } else {
                // One unit of the offer's result; the offer's own count is not used here.
                ItemStack give = offer.assemble().copyWithCount(1);
                if (!menu.canAcceptBuy(give)) {
                    if (done == 0) refuse(villager);
                    break;
                }
                // Balance and extra item are checked before anything is taken, so the usual
                // shortfalls end the run with nothing to undo.
                if (wallets.balance(sp.getUUID()) < unitPrice) break;
                if (c.extraCost != null && !hasOne(sp.getInventory(), c.extraCost)) break;
                if (!wallets.tryDebit(sp.getUUID(), unitPrice)) break;
                // The money is already gone at this point, so if the extra item can't be taken the
                // debit is refunded.
                if (c.extraCost != null && !takeOne(sp.getInventory(), c.extraCost)) {
                    wallets.add(sp.getUUID(), unitPrice);
                    break;
                }
                if (!menu.tryInsertBuy(give)) {
                    // Insertion failed: refund the money and hand the extra cost back.
                    wallets.add(sp.getUUID(), unitPrice);
                    if (c.extraCost != null) {
                        ItemStack extra = c.extraCost.itemStack().copyWithCount(1);
                        // If the returned extra item doesn't fit in the inventory it is dropped at
                        // the player rather than lost.
                        if (!sp.getInventory().add(extra)) {
                            sp.drop(extra, false, Prediction.SERVER_ONLY);
                        }
                    }
                    if (done == 0) refuse(villager);
                    break;
                }
                book.adjust(c.priceKey, +1, estimated);
            }

            // Vanilla villager-side accounting for the trade.
            villager.notifyTrade(offer);
            done++;
        }

        // The villager is told about trade changes once per call, not once per unit.
        if (done > 0) {
            villager.notifyTradeUpdated(ItemStack.EMPTY);
        }
        return done;
    }

    /**
     * Signals a refused trade the way vanilla does: the villager shakes its head and plays its
     * "no" sound.
     */
    static void refuse(AbstractVillager villager) {
        // 40 is the unhappy-counter value used for the head shake.
        villager.setUnhappyCounter(40);
        villager.makeSound(villager instanceof WanderingTrader
                ? SoundEvents.WANDERING_TRADER_NO : SoundEvents.VILLAGER_NO);
    }

    /**
     * Quoted unit price (cents):
     * <ul>
     *   <li>player sells → {@code min(bookPrice, estimated)}, floored at 0; 0 means the sale is
     *       refused.</li>
     *   <li>player buys → {@code max(1, bookPrice)}, never free.</li>
     * </ul>
     */
    static int quotedPrice(boolean playerSelling, int raw, int estimated) {
        if (playerSelling) {
            // A sale pays the lower of book price and estimate, so the book can't push a payout
            // above the market; a negative book price gives 0, which execute refuses.
            return Math.max(0, Math.min(raw, estimated));
        }
        return Math.max(VillagerPriceBook.MIN_CENTS, raw);
    }

    /** Market reference for a good (cents/unit): the recorded transaction history, or the
     *  vanilla emerald cost as a one-off seed; floored at 1. */
    static int estimatedValue(TradeHistory history, String key, int seedCents) {
        int fromHistory = estimatedFromHistory(history, key);
        // With no history the vanilla-derived seed is used; it is never below 1.
        return fromHistory > 0 ? fromHistory : Math.max(VillagerPriceBook.MIN_CENTS, seedCents);
    }

    /**
     * The market estimate for a good as real trades established it: the most recent recorded
     * trade for that exact key, or — first time we meet a variant — the variant family's last
     * trade ({@code minecraft:iron_boots} ← {@code minecraft:iron_boots#a1b2c3d4}); anything
     * else is no estimate yet (0).
     */
    static int estimatedFromHistory(TradeHistory history, String key) {
        TradePoint last = history.lastSale(key);
        if (last == null) {
            int hash = key.indexOf('#');
            // Checking hash > 0 means a key that starts with '#' is never cut down to an empty
            // family key.
            if (hash > 0) last = history.lastSale(key.substring(0, hash));
        }
        return last == null ? 0 : last.unitPrice();
    }

    /** All relevant facts about one offer after normalizing direction. */
    record Converted(int offerIndex, ItemStack goods, ItemStack extra, boolean playerSelling,
                     String priceKey, int seedCents, ItemCost takeCost, ItemCost extraCost) {
    }

    /**
     * Reads an offer into a direction-normalized form, or null when it can't be priced against
     * emeralds.
     */
    static Converted convert(MerchantOffer offer, int index) {
        ItemCost costA = offer.getItemCostA();
        Optional<ItemCost> costB = offer.getItemCostB();
        ItemStack result = offer.getResult();
        // An empty result can't be traded or priced.
        if (result.isEmpty()) return null;

        boolean resultEmerald = result.is(Items.EMERALD);
        boolean aEmerald = isEmerald(costA);
        boolean bEmerald = costB.isPresent() && isEmerald(costB.get());

        if (resultEmerald && !aEmerald) {
            // Player sells the good for emeralds.
            int goodsCount = Math.max(1, costA.count());
            int emeraldCount = Math.max(0, result.getCount());
            int seed = unitCents(emeraldCount, goodsCount);
            ItemStack goods = costA.itemStack().copyWithCount(1);
            return new Converted(index, goods, ItemStack.EMPTY, true, priceKey(goods), seed, costA, null);
        }
        if (!resultEmerald && aEmerald) {
            // Villager sells the good for emeralds (a non-emerald second cost comes along as an extra).
            ItemCost extra = costB.isPresent() && !bEmerald ? costB.get() : null;
            int goodsCount = Math.max(1, result.getCount());
            int emeraldCount = Math.max(0, costA.count());
            int seed = unitCents(emeraldCount, goodsCount);
            ItemStack goods = result.copyWithCount(1);
            ItemStack extraStack = extra == null ? ItemStack.EMPTY : extra.itemStack().copyWithCount(1);
            // In the buy direction takeCost and extraCost are the same object; execute only uses
            // extraCost there.
            return new Converted(index, goods, extraStack, false, priceKey(goods), seed, extra, extra);
        }
        if (!resultEmerald && bEmerald) {
            // Villager sells the good for emeralds in slot B (the slot A cost comes along as an extra).
            ItemCost extra = aEmerald ? null : costA;
            int goodsCount = Math.max(1, result.getCount());
            int emeraldCount = Math.max(0, costB.get().count());
            int seed = unitCents(emeraldCount, goodsCount);
            ItemStack goods = result.copyWithCount(1);
            ItemStack extraStack = extra == null ? ItemStack.EMPTY : extra.itemStack().copyWithCount(1);
            return new Converted(index, goods, extraStack, false, priceKey(goods), seed, extra, extra);
        }
        // Emeralds on both sides, or on neither: not priced.
        return null;
    }

    /** Emeralds per {@code itemCount} items → per-item cents, rounded; at least 1. */
    static int unitCents(int emeraldCount, int itemCount) {
        if (itemCount <= 0) itemCount = 1;
        // Example: 3 emeralds for 2 items gives round(150.0) = 150 cents; 1 emerald for 3 items
        // gives round(33.3) = 33.
        long cents = Math.round(100.0 * Math.max(0, emeraldCount) / itemCount);
        // Even a zero-emerald offer gets a seed of 1 cent.
        return (int) Math.max(VillagerPriceBook.MIN_CENTS, cents);
    }

    static boolean isEmerald(ItemCost cost) {
        return cost.item().value() == Items.EMERALD;
    }

    /** Price book and trade history key for a good. */
    static String priceKey(ItemStack stack) {
        return ItemKeys.of(stack);
    }

    static boolean hasOne(Inventory inv, ItemCost cost) {
        if (cost == null) return true;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && cost.test(s)) return true;
        }
        return false;
    }

    static boolean takeOne(Inventory inv, ItemCost cost) {
        if (cost == null) return true;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Takes from the first matching slot in inventory order; the stack is shrunk in place.
            if (!s.isEmpty() && cost.test(s)) {
                s.shrink(1);
                return true;
            }
        }
        return false;
    }
}
