/*
 * Runs the server side of a player market and its client hookup. It registers every request and
 * sync payload, and it handles these requests: turning a chest into a trade chest, pricing slots,
 * wallet deposits and withdrawals, market searches, direct purchases, escrowed buy orders and
 * villager trades. Each handler checks the player's open menu and chest ownership, changes shared
 * saved state (wallet, buy order book, delivery queue, trade history), and then pushes fresh
 * snapshots back through the send methods. Market searches and listing lookups read from the
 * market index, and each purchase re-checks the live chest before anything moves. A per-player map
 * remembers the player's own trade chest, bound when the market is opened from it, and purchases
 * and new buy orders deliver there through timed deliveries. Sell listings and buy orders are
 * matched only at exactly equal unit prices, from either side.
 */
package net.sysania.net;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.sysania.OpenTradeConfig;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.block.TradeChestBlock;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.client.BuyOrdersCache;
import net.sysania.client.ItemDetailCache;
import net.sysania.client.ListingCache;
import net.sysania.client.MarketCache;
import net.sysania.client.PendingCache;
import net.sysania.client.UniqueStacksCache;
import net.sysania.client.VillagerTradeCache;
import net.sysania.client.WalletCache;
import net.sysania.data.BuyOrder;
import net.sysania.data.BuyOrderBook;
import net.sysania.data.DeliveryQueue;
import net.sysania.data.ItemKeys;
import net.sysania.data.Listing;
import net.sysania.data.MarketIndex;
import net.sysania.data.PendingDelivery;
import net.sysania.data.SpoilageSweeper;
import net.sysania.data.TradeHistory;
import net.sysania.data.TradePoint;
import net.sysania.data.VillagerTrading;
import net.sysania.data.WalletState;
import net.sysania.menu.MarketMenu;
import net.sysania.menu.TradeChestMenu;
import net.sysania.menu.VillagerTradeMenu;
import net.sysania.platform.PayloadRegistry;
import net.sysania.platform.Services;

import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, and per-player memory is kept in UUID-keyed maps that live for as long
 * as this class is loaded. Persistent state is fetched from the server's saved data on each call,
 * never cached in fields.
 */
public final class OpenTradeNet {
    /**
     * Maps a player UUID to the position of their own trade chest. handleOpenMarket,
     * handleOpenItemDetail and markBuyerChest set it. handleOpenMarket clears it when the market
     * is opened from anywhere else, and the purchase handlers drop it when the chest is gone or
     * owned by someone else.
     */
    private static final java.util.Map<UUID, GlobalPos> BUYER_CHEST = new java.util.HashMap<>();
    /**
     * Holds the last chart timeframe in days that each player asked for in the item detail view.
     * It is read through timeframeFor, which falls back to -1 (all time) when nothing is stored.
     */
    private static final java.util.Map<UUID, Integer> LAST_TIMEFRAME = new java.util.HashMap<>();
    /**
     * Holds the raw query from each player's last sendMarketResults call, with null stored as "".
     * The refreshes after a purchase call sendMarketResults with "", so they reset it.
     */
    private static final java.util.Map<UUID, String> LAST_MARKET_QUERY = new java.util.HashMap<>();
    /**
     * Holds the item key last shown in each player's detail view. handleOpenMarket removes it, and
     * a failed single-stack purchase uses it to refresh the view.
     */
    private static final java.util.Map<UUID, String> LAST_DETAIL_ITEM = new java.util.HashMap<>();

    /**
     * Lowest unit price in cents for listings and buy orders, checked in handleSetListing,
     * handleListStage and handlePlaceBuyOrder. A price of 2 is refused and 3 is accepted.
     */
    private static final int MIN_LISTING_CENTS = 3;
    private static final long HOT_WINDOW_DAYS = 30L;

    /**
     * The seller fee is one percent rounded down, with a floor of one cent. For 250 cents, 250/100
     * = 2; for 50 cents, 50/100 = 0, raised to 1.
     */
    private static long sellerFee(long totalCents) { long onePercent = totalCents / 100L; return Math.max(1L, onePercent); }
    /**
     * The seller's share is the total minus the fee, never below zero: 250 gives 248 and 1 gives
     * 0. The buyer is charged the full total, and the fee is credited to no wallet in this code.
     */
    private static long sellerNet(long totalCents) { return Math.max(0L, totalCents - sellerFee(totalCents)); }

    // Loads the chunk first; returns null if the level or the trade chest is missing.
    @Nullable
    public static TradeChestBlockEntity loadChestBE(MinecraftServer server, GlobalPos gp) {
        // Either argument being null yields null rather than throwing.
        if (server == null || gp == null) return null;
        ServerLevel sl = server.getLevel(gp.dimension());
        if (sl == null) return null;
        var bp = gp.pos();
        // Forces the chunk to load so the block entity can be read even where no player keeps it
        // loaded. The >> 4 turns block coordinates into chunk coordinates with flooring: x = 35
        // gives 2, and x = -17 gives -2.
        sl.getChunk(bp.getX() >> 4, bp.getZ() >> 4);
        // Any other kind of block entity, or none, gives null.
        return (sl.getBlockEntity(bp) instanceof TradeChestBlockEntity tcbe) ? tcbe : null;
    }

    /**
     * A listed slot found in the market index: chest position, slot index, unit price, a copy of
     * the stack and a seller name. findListings, the only place that builds one, always passes ""
     * as the name.
     */
    private record MarketEntry(GlobalPos pos, int slot, int unitPrice, ItemStack stack, String sellerName) {}

    /**
     * Called on both sides. It binds each client-to-server payload type to its server handler
     * here, and declares the server-to-client types so their codecs are known. Registration has to
     * happen before any of these payloads are sent.
     */
    public static void registerCommon() {
        PayloadRegistry.registerC2S(ConvertChestPayload.TYPE, ConvertChestPayload.STREAM_CODEC, OpenTradeNet::handleConvert);
        PayloadRegistry.registerC2S(SetListingPayload.TYPE, SetListingPayload.STREAM_CODEC, OpenTradeNet::handleSetListing);
        PayloadRegistry.registerC2S(WalletActionPayload.TYPE, WalletActionPayload.STREAM_CODEC, OpenTradeNet::handleWallet);
        PayloadRegistry.registerC2S(OpenMarketPayload.TYPE, OpenMarketPayload.STREAM_CODEC, OpenTradeNet::handleOpenMarket);
        PayloadRegistry.registerC2S(OpenItemDetailPayload.TYPE, OpenItemDetailPayload.STREAM_CODEC, OpenTradeNet::handleOpenItemDetail);
        PayloadRegistry.registerC2S(BackToTradeChestPayload.TYPE, BackToTradeChestPayload.STREAM_CODEC, OpenTradeNet::handleBackToTradeChest);
        PayloadRegistry.registerC2S(BuyListingPayload.TYPE, BuyListingPayload.STREAM_CODEC, OpenTradeNet::handleBuy);
        PayloadRegistry.registerC2S(ItemDetailRequestPayload.TYPE, ItemDetailRequestPayload.STREAM_CODEC, OpenTradeNet::handleItemDetail);
        PayloadRegistry.registerC2S(PlaceBuyOrderPayload.TYPE, PlaceBuyOrderPayload.STREAM_CODEC, OpenTradeNet::handlePlaceBuyOrder);
        PayloadRegistry.registerC2S(CancelBuyOrderPayload.TYPE, CancelBuyOrderPayload.STREAM_CODEC, OpenTradeNet::handleCancelBuyOrder);
        PayloadRegistry.registerC2S(BuyUniqueStackPayload.TYPE, BuyUniqueStackPayload.STREAM_CODEC, OpenTradeNet::handleBuyUniqueStack);
        PayloadRegistry.registerC2S(SelectListingPayload.TYPE, SelectListingPayload.STREAM_CODEC, OpenTradeNet::handleSelectListing);
        PayloadRegistry.registerC2S(ListStagePayload.TYPE, ListStagePayload.STREAM_CODEC, OpenTradeNet::handleListStage);
        PayloadRegistry.registerC2S(CancelStageListingPayload.TYPE, CancelStageListingPayload.STREAM_CODEC, OpenTradeNet::handleCancelStageListing);
        PayloadRegistry.registerC2S(VillagerExecuteTradePayload.TYPE, VillagerExecuteTradePayload.STREAM_CODEC, OpenTradeNet::handleVillagerExecute);

        // These types get no handler here; registerClient attaches their client handlers.
        PayloadRegistry.registerS2C(WalletSyncPayload.TYPE, WalletSyncPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(MarketResultsPayload.TYPE, MarketResultsPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(PendingDeliverySyncPayload.TYPE, PendingDeliverySyncPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(ListingsSyncPayload.TYPE, ListingsSyncPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(ItemDetailPayload.TYPE, ItemDetailPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(BuyOrdersSyncPayload.TYPE, BuyOrdersSyncPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(ItemUniqueStacksPayload.TYPE, ItemUniqueStacksPayload.STREAM_CODEC);
        PayloadRegistry.registerS2C(VillagerTradesSyncPayload.TYPE, VillagerTradesSyncPayload.STREAM_CODEC);
    }

    /**
     * Client only. Each handler hands the received payload, or its entry list, to the set method
     * of the matching client cache, so the latest sync is what the screens can read.
     */
    public static void registerClient() {
        PayloadRegistry.registerS2CHandler(WalletSyncPayload.TYPE, payload -> WalletCache.set(payload.balance()));
        PayloadRegistry.registerS2CHandler(MarketResultsPayload.TYPE, payload -> MarketCache.set(payload.entries()));
        PayloadRegistry.registerS2CHandler(PendingDeliverySyncPayload.TYPE, payload -> PendingCache.set(payload.entries()));
        PayloadRegistry.registerS2CHandler(ListingsSyncPayload.TYPE, payload -> ListingCache.set(payload.entries()));
        PayloadRegistry.registerS2CHandler(ItemDetailPayload.TYPE, payload -> ItemDetailCache.set(payload));
        PayloadRegistry.registerS2CHandler(BuyOrdersSyncPayload.TYPE, payload -> BuyOrdersCache.set(payload.entries()));
        PayloadRegistry.registerS2CHandler(ItemUniqueStacksPayload.TYPE, payload -> UniqueStacksCache.set(payload));
        PayloadRegistry.registerS2CHandler(VillagerTradesSyncPayload.TYPE, payload -> VillagerTradeCache.set(payload));
    }

    /**
     * Replaces a vanilla chest near the player with a trade chest owned by that player, moves its
     * items across and opens the new menu.
     */
    private static void handleConvert(ConvertChestPayload payload, ServerPlayer sp) {
        ServerLevel level = sp.level();
        BlockPos pos = payload.pos();
        // The squared-distance limit of 64 means 8 blocks from the block's centre. A player 9
        // blocks away has 81 > 64 and is ignored.
        if (sp.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;
        BlockState state = level.getBlockState(pos);
        // Only ordinary chest blocks are converted; a block that is already a trade chest is left
        // as it is.
        if (!(state.getBlock() instanceof ChestBlock) || (state.getBlock() instanceof TradeChestBlock)) return;

        BlockEntity oldBe = level.getBlockEntity(pos);
        // The buffer has the trade chest's size and is filled with EMPTY. Only the first min(SIZE,
        // old size) slots are copied.
        var oldItems = NonNullList.<ItemStack>withSize(TradeChestBlockEntity.SIZE, ItemStack.EMPTY);
        if (oldBe instanceof ChestBlockEntity cbe) {
            for (int i = 0; i < Math.min(TradeChestBlockEntity.SIZE, cbe.getContainerSize()); i++) {
                oldItems.set(i, cbe.getItem(i).copy());
                // Each old slot is emptied after it is copied, so the items exist only in the
                // buffer while the block is swapped.
                cbe.setItem(i, ItemStack.EMPTY);
            }
        }

        BlockState newState = OpenTradeBlocks.TRADE_CHEST.defaultBlockState();
        // Preserve facing if present
        try {
            // setValue throws when the property is absent, so the catch keeps the default facing
            // for chests without FACING.
            newState = newState.setValue(ChestBlock.FACING, state.getValue(ChestBlock.FACING));
        } catch (Exception e) {
            // ignore if property not present
        }
        // Flag 3 notifies neighbours and sends the change to clients, so nearby players see the
        // new block at once.
        level.setBlock(pos, newState, 3);

        // setBlock created the new block entity. The owner is set before the items are restored,
        // so the stored contents belong to the requester.
        BlockEntity newBe = level.getBlockEntity(pos);
        if (newBe instanceof TradeChestBlockEntity tcbe) {
            tcbe.setOwnerUuid(sp.getUUID());
            for (int i = 0; i < oldItems.size(); i++) tcbe.setItem(i, oldItems.get(i));
        }

        // Closes the screen of the old chest before the trade chest menu opens in its place.
        sp.closeContainer();
        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§aChest converted to Trade Chest."), true);

        BlockEntity be = level.getBlockEntity(pos);
        // The block entity is read again here, and the menu is bound only if the trade chest is
        // really present.
        if (be instanceof TradeChestBlockEntity tcbe) {
            sp.openMenu(new MenuProvider() {
                public Component getDisplayName() { return Component.literal("Trade Chest"); }
                public AbstractContainerMenu createMenu(int sync, Inventory inv, Player p) {
                    return new TradeChestMenu(sync, inv, tcbe);
                }
            });
        }
        // The new screen needs the current wallet balance and pending deliveries as soon as it
        // opens.
        sendWallet(sp);
        sendPending(sp);
    }

    /**
     * Sets or clears the price on one slot of the chest shown in the player's open trade chest
     * menu. Only the owner can do this.
     */
    private static void handleSetListing(SetListingPayload payload, ServerPlayer sp) {
        if (!(sp.containerMenu instanceof TradeChestMenu tcm)) return;
        TradeChestBlockEntity be = tcm.getBlockEntity();
        // The same ownership guard is repeated in every listing handler. A chest with no owner, or
        // one owned by someone else, is ignored without a message.
        if (be == null || be.getOwnerUuid() == null || !be.getOwnerUuid().equals(sp.getUUID())) return;

        int slot = payload.slot();
        // Slot indices outside 0..SIZE-1 are dropped before any state changes.
        if (slot < 0 || slot >= TradeChestBlockEntity.SIZE) return;

        // price <= 0: clear the listing
        if (payload.price() <= 0) {
            be.clearListing(slot);
        } else {
            // A positive price below the minimum is refused. The listings are sent again so the
            // client shows the unchanged server state.
            if (payload.price() < MIN_LISTING_CENTS) {
                sp.sendSystemMessage(Component.literal("§cMinimum sale price is " + OpenTradeConfig.formatMoney(MIN_LISTING_CENTS) + " " + OpenTradeConfig.currencyNameForCents(MIN_LISTING_CENTS) + "."), true);
                sendListings(sp, be); return;
            }
            // Only a slot that holds a stack can be listed.
            if (!be.getItem(slot).isEmpty()) {
                String itemKey = itemKeyOf(be.getItem(slot));
                // A player may not sell an item they also have an open buy order for. Orders with
                // no quantity left do not count.
                for (BuyOrder ex : BuyOrderBook.get(sp.server).forBuyer(sp.getUUID())) {
                    if (ex.qtyRemaining() <= 0) continue;
                    if (!ex.itemKey().equals(itemKey)) continue;
                    sp.sendSystemMessage(Component.literal("§cYou have an open buy order for this item. Cancel it before selling."), true);
                    sendListings(sp, be); return;
                }
                // The listing is stored first, then matched at once against buy orders at the same
                // price, which may take part or all of the stack.
                be.setListing(slot, Listing.forSale(payload.price()));
                matchBuyOrdersAgainstListing(sp, be, slot);
            }
        }
        // Syncs the result. It also runs when a price was given for an empty slot, where nothing
        // changed.
        sendListings(sp, be);
    }

    /** Slot = chest slot index to select. If slot < 0, clear the selection. */
    private static void handleSelectListing(SelectListingPayload payload, ServerPlayer sp) {
        if (!(sp.containerMenu instanceof TradeChestMenu tcm)) return;
        TradeChestBlockEntity be = tcm.getBlockEntity();
        if (be == null || be.getOwnerUuid() == null || !be.getOwnerUuid().equals(sp.getUUID())) return;

        int slot = payload.slot();
        // A negative slot clears the selection; any other value is handed to the menu to select.
        if (slot < 0) {
            tcm.clearSelection();
        } else {
            tcm.selectListingFor(sp, slot);
        }
        sendListings(sp, be);
    }

    /** Commit staged stack + price into a fresh listing slot (Stage → List flow). */
    private static void handleListStage(ListStagePayload payload, ServerPlayer sp) {
        if (!(sp.containerMenu instanceof TradeChestMenu tcm)) return;
        TradeChestBlockEntity be = tcm.getBlockEntity();
        if (be == null || be.getOwnerUuid() == null || !be.getOwnerUuid().equals(sp.getUUID())) return;

        int price = payload.priceCents();
        // The minimum is checked before the editing branch, so repricing an existing listing obeys
        // it too.
        if (price < MIN_LISTING_CENTS) {
            sp.sendSystemMessage(Component.literal("§cMinimum sale price is " + OpenTradeConfig.formatMoney(MIN_LISTING_CENTS) + " " + OpenTradeConfig.currencyNameForCents(MIN_LISTING_CENTS) + "."), true);
            sendListings(sp, be);
            return;
        }
        // Edit-existing mode: stage holds a snapshot of an already-listed stack; the
        // user just wants to change its price. Don't touch the chest contents.
        if (tcm.isEditingMode()) {
            // Repricing changes only the selected listing's price. The slot's items stay where
            // they are.
            tcm.repriceSelected(price);
            int sel = tcm.getSelectedSlot();
            // The new price may now equal a buy order's price, so the selected slot is matched
            // again. No slot is selected when sel is negative.
            if (sel >= 0) matchBuyOrdersAgainstListing(sp, be, sel);
            sendListings(sp, be);
            return;
        }
        ItemStack draft = tcm.stageStack();
        // Nothing is staged, so the handler returns without sending a sync.
        if (draft.isEmpty()) return; // nothing staged

        // Anti double-trade: same item key with an open buy order of this player elsewhere.
        String itemKey = itemKeyOf(draft);
        // The same rule as in handleSetListing: no selling of an item key the player holds an open
        // buy order for.
        for (BuyOrder ex : BuyOrderBook.get(sp.server).forBuyer(sp.getUUID())) {
            if (ex.qtyRemaining() <= 0) continue;
            if (!ex.itemKey().equals(itemKey)) continue;
            sp.sendSystemMessage(Component.literal("§cYou have an open buy order for this item. Cancel it before selling."), true);
            sendListings(sp, be);
            return;
        }
        // A full chest is reported before the stage is touched.
        if (be.firstFreeSlotForListing() < 0) {
            sp.sendSystemMessage(Component.literal("§cTrade chest is full."), true);
            sendListings(sp, be);
            return;
        }
        // The target slot is read before listFromStage runs, on the assumption that listFromStage
        // fills that same first free slot; matching then runs on it.
        int targetSlot = be.firstFreeSlotForListing();
        // Matching runs only when listing succeeded, so a failed stage never triggers a trade.
        if (tcm.listFromStage(price)) {
            matchBuyOrdersAgainstListing(sp, be, targetSlot);
        }
        sendListings(sp, be);
    }

    /** Cancel the currently selected listing. */
    private static void handleCancelStageListing(CancelStageListingPayload payload, ServerPlayer sp) {
        if (!(sp.containerMenu instanceof TradeChestMenu tcm)) return;
        TradeChestBlockEntity be = tcm.getBlockEntity();
        if (be == null || be.getOwnerUuid() == null || !be.getOwnerUuid().equals(sp.getUUID())) return;
        // The menu decides which slot is selected and what cancelling does; the handler then sends
        // the updated listings.
        tcm.cancelSelectedListing();
        sendListings(sp, be);
    }

    private static void handleVillagerExecute(VillagerExecuteTradePayload payload, ServerPlayer sp) {
        if (!(sp.containerMenu instanceof VillagerTradeMenu vtm)) return;
        AbstractVillager villager = vtm.villager();
        // When the menu holds no villager reference, the villager is looked up from the entity id
        // in the payload.
        if (villager == null) {
            // Resolve the villager from the entity id.
            Entity e = sp.level().getEntity(payload.entityId());
            if (!(e instanceof AbstractVillager av)) return;
            villager = av;
        }
        // Sanity: payload entityId must match menu villager.
        if (villager.getId() != payload.entityId()) return;
        // Quantity and offer index are passed through unchanged; VillagerTrading.execute applies
        // the trade.
        VillagerTrading.execute(sp, villager, vtm, payload.offerIndex(), payload.quantity());
        // Refresh every player currently viewing a villager trade menu.
        sendVillagerTradesToViewers(sp.server);
    }

    /**
     * The amount counts currency items. A positive amount deposits and a negative one withdraws,
     * with each item worth 100 cents, and zero only re-sends the balance.
     */
    private static void handleWallet(WalletActionPayload payload, ServerPlayer sp) {
        WalletState ws = WalletState.get(sp.server);
        int amount = payload.amount();
        if (amount > 0) {
            // Deposits only what the inventory actually held. Asking for 5 with 3 present credits
            // 3 × 100 = 300 cents.
            int taken = removeFromInventory(sp.getInventory(), OpenTradeConfig.currencyItem(), amount);
            ws.add(sp.getUUID(), (long) taken * 100L);
        } else if (amount < 0) {
            int wantWithdrawItems = -amount;
            long bal = ws.balance(sp.getUUID());
            // Withdrawals are capped by whole items the balance covers. A request of -5 with 350
            // cents gives min(5, 3) = 3 items, debits 300 and leaves 50 cents.
            int giveItems = (int)Math.min(wantWithdrawItems, bal / 100L);
            // The debit comes first, and the items are created only if it succeeds.
            if (giveItems > 0 && ws.tryDebit(sp.getUUID(), giveItems * 100L)) {
                ItemStack stack = new ItemStack(OpenTradeConfig.currencyItem(), giveItems);
                // Whatever does not fit in the inventory is dropped at the player's position.
                if (!sp.getInventory().add(stack)) sp.drop(stack, false, Prediction.SERVER_ONLY);
            }
        }
        sendWallet(sp);
    }

    private static void handleOpenMarket(OpenMarketPayload payload, ServerPlayer sp) {
        // A full spoilage sweep is requested each time the market is opened, before the results
        // are built.
        SpoilageSweeper.requestFullSweep(sp.server);
        // Clears the remembered detail item, so a later failed single-stack purchase has no stale
        // key to refresh.
        LAST_DETAIL_ITEM.remove(sp.getUUID());

        // Bind buyer-chest only if the player is currently in their own Trade Chest.
        if (sp.containerMenu instanceof TradeChestMenu tcm && tcm.getBlockEntity() != null
                && tcm.getBlockEntity().getOwnerUuid() != null
                && tcm.getBlockEntity().getOwnerUuid().equals(sp.getUUID())) {
            TradeChestBlockEntity buyerBe = tcm.getBlockEntity();
            // The chest's level and position are stored as a GlobalPos, so the binding still
            // points at the right chest from another dimension.
            BUYER_CHEST.put(sp.getUUID(), GlobalPos.of(buyerBe.getLevel().dimension(), buyerBe.getBlockPos()));
        } else if (!(sp.containerMenu instanceof MarketMenu)) {
            // The binding is dropped when the market is opened from anywhere but the player's own
            // trade chest or the market itself. Moving around inside the market keeps it.
            BUYER_CHEST.remove(sp.getUUID());
        }

        // An already open market menu is reused; a new one is opened only when coming from another
        // screen.
        if (!(sp.containerMenu instanceof MarketMenu)) {
            sp.openMenu(new MenuProvider() {
                public Component getDisplayName() { return Component.literal("Market"); }
                public AbstractContainerMenu createMenu(int sync, Inventory inv, Player p) {
                    return new MarketMenu(sync, inv);
                }
            });
        }
        // Sends the search results, then the wallet, pending deliveries and the player's buy
        // orders for the market screen.
        sendMarketResults(sp, payload.query());
        sendWallet(sp);
        sendPending(sp);
        sendBuyOrders(sp);
    }

    /**
     * Builds one summary row per item key, covering listed quantity and lowest ask from the index
     * and open bid quantity and highest bid from the order book, adds 30-day trade volume, sorts
     * and sends.
     */
    public static void sendMarketResults(ServerPlayer sp, String rawQuery) {
        // The raw query is remembered even when it is null, stored as "".
        LAST_MARKET_QUERY.put(sp.getUUID(), rawQuery == null ? "" : rawQuery);
        String query = rawQuery == null ? "" : rawQuery.toLowerCase();
        // A LinkedHashMap keeps first-seen order. The later sort is stable, so rows that tie in
        // liquidity keep that order.
        Map<String, Aggregate> agg = new LinkedHashMap<>();

        // Sell side: index snapshot
        for (MarketIndex.ChestSnapshot c : new ArrayList<>(MarketIndex.get(sp.server).all())) {
            for (MarketIndex.SlotSnapshot ss : c.slots()) {
                ItemStack stack = ss.stack();
                if (stack.isEmpty()) continue;
                if (!ItemKeys.matches(stack, query)) continue;
                String itemKey = itemKeyOf(stack);
                // The first stack seen for a key, at count 1, becomes the row's icon.
                Aggregate a = agg.computeIfAbsent(itemKey, k -> new Aggregate(k, stack.copyWithCount(1)));
                a.totalQty += stack.getCount();
                // -1 marks "no ask yet", so the first price always replaces it. Prices 40, 25 and
                // 30 go -1 → 40 → 25.
                if (a.lowestUnitPrice < 0 || ss.unitPrice() < a.lowestUnitPrice) a.lowestUnitPrice = ss.unitPrice();
            }
        }
        // Buy side
        BuyOrderBook book = BuyOrderBook.get(sp.server);
        for (BuyOrder order : book.all()) {
            // Exhausted orders add nothing, so they cannot create a row by themselves.
            if (order.qtyRemaining() <= 0) continue;
            ItemStack sample = order.sample();
            if (sample.isEmpty()) continue;
            if (!ItemKeys.matches(sample, query)) continue;
            // An item with only buy orders still gets a row, with totalQty 0 and lowestUnitPrice
            // -1.
            Aggregate a = agg.computeIfAbsent(order.itemKey(), k -> new Aggregate(k, sample.copyWithCount(1)));
            a.buyQty += order.qtyRemaining();
            // highestBidPrice starts at 0, so any positive bid raises it.
            if (order.unitPrice() > a.highestBidPrice) a.highestBidPrice = order.unitPrice();
        }
        // Auto-sort signal: trade volume in last 30d.
        TradeHistory th = TradeHistory.get(sp.server);
        long since = System.currentTimeMillis() - (HOT_WINDOW_DAYS * 86_400_000L);
        for (Aggregate a : agg.values()) {
            // Volume sums traded quantities, not the number of trades: three trades of 16 add 48.
            for (TradePoint p : th.pointsSince(a.itemKey, since)) a.tradePoints += p.qty();
        }

        List<MarketResultsPayload.Entry> entries = new ArrayList<>(agg.size());
        for (Aggregate a : agg.values()) {
            // The icon is copied, so changing its count leaves the aggregate's stored stack as it
            // was.
            ItemStack icon = a.icon.copy();
            // Icon count reflects the total listed quantity, clamped to 1..maxStackSize.
            icon.setCount(Math.min(Math.max(a.totalQty, 1), icon.getMaxStackSize()));
            // Buy-only rows send 0 rather than the -1 sentinel as their lowest price.
            entries.add(new MarketResultsPayload.Entry(
                a.itemKey, icon,
                Math.max(0, a.lowestUnitPrice), a.totalQty,
                a.tradePoints,
                a.buyQty, a.highestBidPrice));
        }
        // Sort: most-liquid items at top
        entries.sort(MarketResultsPayload.BY_LIQUIDITY);
        // The rows are sent in sorted order as a single payload.
        Services.network().sendToPlayer(sp, new MarketResultsPayload(entries));
    }

    /**
     * Per-key accumulator for sendMarketResults. lowestUnitPrice uses -1 for "no listing" and
     * highestBidPrice uses 0 for "no bid".
     */
    private static final class Aggregate {
        final String itemKey; final ItemStack icon;
        int totalQty = 0;
        int lowestUnitPrice = -1;
        int buyQty = 0;
        int highestBidPrice = 0;
        int tradePoints = 0;
        Aggregate(String k, ItemStack icon) { this.itemKey = k; this.icon = icon; }
    }

    /**
     * The short form leaves out the caller's own listings.
     */
    private static List<MarketEntry> findListings(ServerPlayer sp, String itemKey, int requireUnitPrice) {
        return findListings(sp, itemKey, requireUnitPrice, false);
    }

    /**
     * Collects index slots holding the given item key. A requireUnitPrice above 0 keeps only that
     * exact price; 0 or below keeps any price. The result is ordered by price, then by distance
     * from the caller.
     */
    private static List<MarketEntry> findListings(ServerPlayer sp, String itemKey, int requireUnitPrice, boolean includeOwn) {
        List<MarketEntry> out = new ArrayList<>();
        // Reads from the in-memory market index; no chunk access.
        for (MarketIndex.ChestSnapshot c : new ArrayList<>(MarketIndex.get(sp.server).all())) {
            UUID owner = c.owner();
            // Own listings are skipped unless includeOwn is set; buildDetail sets it so the order
            // book shows every ask.
            if (!includeOwn && owner.equals(sp.getUUID())) continue;
            for (MarketIndex.SlotSnapshot ss : c.slots()) {
                if (requireUnitPrice > 0 && ss.unitPrice() != requireUnitPrice) continue;
                ItemStack stack = ss.stack();
                if (stack.isEmpty()) continue;
                if (!itemKey.equals(itemKeyOf(stack))) continue;
                // The stack is a copy of the index snapshot and may not match the live chest. The
                // purchase paths check the chest itself before moving items.
                out.add(new MarketEntry(c.pos(), ss.slot(), ss.unitPrice(), stack.copy(), ""));
            }
        }
        // Distances are measured from where the player stands now, not from their bound trade
        // chest.
        GlobalPos buyerOrigin = GlobalPos.of(sp.level().dimension(), sp.blockPosition());
        // Ties in price go to the nearer chest. At 10 cents each, a chest 50 blocks away comes
        // before one 300 blocks away.
        out.sort((a, b) -> {
            int c1 = Integer.compare(a.unitPrice, b.unitPrice);
            if (c1 != 0) return c1;
            return Double.compare(DeliveryQueue.distanceBetween(buyerOrigin, a.pos),
                                  DeliveryQueue.distanceBetween(buyerOrigin, b.pos));
        });
        return out;
    }

    private static void handleItemDetail(ItemDetailRequestPayload payload, ServerPlayer sp) {
        // The timeframe is stored before the reply is built, so later refreshes through
        // timeframeFor reuse it.
        LAST_TIMEFRAME.put(sp.getUUID(), payload.timeframeDays());
        sendItemDetail(sp, payload.itemKey(), payload.timeframeDays());
    }

    /** Opens MarketMenu with the item detail. Buyer-chest is bound only when the player
        is in their own Trade Chest. */
    private static void handleOpenItemDetail(OpenItemDetailPayload payload, ServerPlayer sp) {
        // Bind buyer-chest from the current chest menu.
        if (sp.containerMenu instanceof TradeChestMenu tcm
                && tcm.getBlockEntity() != null
                && tcm.getBlockEntity().getOwnerUuid() != null
                && tcm.getBlockEntity().getOwnerUuid().equals(sp.getUUID())) {
            // Unlike handleOpenMarket, opening the detail from anywhere else leaves an existing
            // binding in place.
            TradeChestBlockEntity buyerBe = tcm.getBlockEntity();
            BUYER_CHEST.put(sp.getUUID(), GlobalPos.of(buyerBe.getLevel().dimension(), buyerBe.getBlockPos()));
        }
        // The detail view shares MarketMenu, and an open one is reused.
        if (!(sp.containerMenu instanceof MarketMenu)) {
            sp.openMenu(new MenuProvider() {
                public Component getDisplayName() { return Component.literal("Item Detail"); }
                public AbstractContainerMenu createMenu(int sync, Inventory inv, Player p) {
                    return new MarketMenu(sync, inv);
                }
            });
        }
        sendWallet(sp);
        sendPending(sp);
        sendBuyOrders(sp);
        // The detail is built with the player's remembered timeframe, or -1 (all time) if none is
        // stored.
        sendItemDetail(sp, payload.itemKey(), timeframeFor(sp));
    }

    /** Re-open the bound buyer Trade Chest menu. */
    private static void handleBackToTradeChest(BackToTradeChestPayload payload, ServerPlayer sp) {
        GlobalPos pos = BUYER_CHEST.get(sp.getUUID());
        // Without a binding there is no chest to go back to, so the menu is simply closed.
        if (pos == null) { sp.closeContainer(); return; }
        ServerLevel level = sp.server.getLevel(pos.dimension());
        // The bound position must still hold a trade chest in a loaded level; otherwise the menu
        // closes.
        if (level == null || !(level.getBlockEntity(pos.pos()) instanceof TradeChestBlockEntity tcbe)) {
            sp.closeContainer(); return;
        }
        // A chest now owned by someone else is not reopened, even though the binding still points
        // at it.
        if (tcbe.getOwnerUuid() == null || !tcbe.getOwnerUuid().equals(sp.getUUID())) {
            sp.closeContainer(); return;
        }
        // Opens a fresh TradeChestMenu, then sends everything the chest and market panels need.
        // sendMarketResults with "" also resets the remembered query.
        sp.openMenu(new MenuProvider() {
            public Component getDisplayName() { return Component.literal("Trade Chest"); }
            public AbstractContainerMenu createMenu(int sync, Inventory inv, Player p) {
                return new TradeChestMenu(sync, inv, tcbe);
            }
        });
        sendWallet(sp);
        sendPending(sp);
        sendListings(sp, tcbe);
        sendMarketResults(sp, "");
        sendBuyOrders(sp);
    }

    /**
     * Buys up to the requested quantity at exactly the given unit price from other players'
     * listings, cheapest and then nearest first, paying and delivering into the bound chest.
     */
    private static void handleBuy(BuyListingPayload payload, ServerPlayer sp) {
        String itemKey = payload.itemKey();
        int unitPrice = payload.unitPrice();
        if (unitPrice <= 0) return;

        // Buying needs a binding made by opening the market from one's own trade chest.
        GlobalPos destPos = BUYER_CHEST.get(sp.getUUID());
        if (destPos == null) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cOpen the market from your Trade Chest to buy."), true);
            return;
        }
        ServerLevel destLevel = sp.server.getLevel(destPos.dimension());
        // The bound chest must still exist and be owned by the buyer; otherwise the binding is
        // dropped and the buyer must open the market again.
        if (destLevel == null || !(destLevel.getBlockEntity(destPos.pos()) instanceof TradeChestBlockEntity destChest)
                || destChest.getOwnerUuid() == null || !destChest.getOwnerUuid().equals(sp.getUUID())) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cYour Trade Chest is no longer available."), true);
            BUYER_CHEST.remove(sp.getUUID());
            return;
        }

        // The buyer's own listings are excluded, so a player cannot buy from themselves.
        List<MarketEntry> matches = findListings(sp, itemKey, unitPrice);
        if (matches.isEmpty()) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cNo listings at that price anymore."), true);
            // The shown price is stale, so the results are refreshed with an empty query.
            sendMarketResults(sp, "");
            return;
        }

        WalletState ws = WalletState.get(sp.server);
        long balance = ws.balance(sp.getUUID());
        // Every match has the same item key, so the first one serves as the sample for capacity
        // checks and the message.
        ItemStack sample = matches.get(0).stack;
        int stackMax = sample.getMaxStackSize();

        // Room is counted once and then reduced by each fill. Listed and reserved slots count for
        // nothing.
        int destCapacity = computeDestCapacity(destChest, sample, stackMax);
        if (destCapacity <= 0) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cYour Trade Chest has no room for this item."), true);
            return;
        }

        // A quantity of 0 or below means "as many as money and space allow".
        int requested = payload.quantity() <= 0 ? Integer.MAX_VALUE : payload.quantity();
        int totalBought = 0;
        long totalSpent = 0L;

        Set<UUID> sellersToNotify = new HashSet<>();
        long now = sp.level().getGameTime();
        GlobalPos buyerPos = GlobalPos.of(sp.level().dimension(), sp.blockPosition());

        for (MarketEntry me : matches) {
            int remaining = requested - totalBought;
            if (remaining <= 0) break;
            if (destCapacity <= 0) break;

            // How many more units the buyer can pay for. With a balance of 1000, 300 already spent
            // and a price of 250: 700/250 = 2, so remaining 5 becomes 2.
            int affordable = (int) Math.min(remaining, (balance - totalSpent) / unitPrice);
            if (affordable <= 0) break;

            ServerLevel sl = sp.server.getLevel(me.pos.dimension());
            // Listings in a level that cannot be found are skipped, not treated as an error.
            if (sl == null) continue;

            TradeChestBlockEntity tcbe = loadChestBE(sp.server, me.pos);
            if (tcbe == null) continue;

            // The live chest must still list this slot at the same price and hold the same item
            // key; otherwise the entry is skipped.
            Listing live = tcbe.getListing(me.slot);
            if (live == null || live.unitPrice() != unitPrice) continue;
            ItemStack sellerStack = tcbe.getItem(me.slot);
            if (sellerStack.isEmpty() || !itemKey.equals(itemKeyOf(sellerStack))) continue;

            // The fill is the smallest of affordability, the seller's stock and the room left.
            // Values 2, 16 and 40 give 2.
            int qty = Math.min(affordable, sellerStack.getCount());
            qty = Math.min(qty, destCapacity);
            if (qty <= 0) continue;
            long cost = (long) qty * unitPrice;
            // The buyer is debited before any items move; if the debit fails, the loop stops and
            // nothing more is bought.
            if (!ws.tryDebit(sp.getUUID(), cost)) break;
            UUID seller = tcbe.getOwnerUuid();
            if (seller != null) {
                // The seller is credited the cost minus the fee: 10 units at 25 cents is 250,
                // paying 248.
                ws.add(seller, sellerNet(cost));
                sellersToNotify.add(seller);
            }

            sellerStack.shrink(qty);
            // An emptied slot also loses its listing, so it does not stay priced with nothing in
            // it.
            if (sellerStack.isEmpty()) { tcbe.setItem(me.slot, ItemStack.EMPTY); tcbe.clearListing(me.slot); }
            else { tcbe.setItem(me.slot, sellerStack); }

            // Reserve a destination slot for this delivery so concurrent buys don't collide.
            int destSlot = -1;
            // A slot is reserved only when no partial stack of the same item can take the delivery
            // and an empty slot exists. Otherwise destSlot stays -1.
            int firstFreeSlot = firstFreeSlotOf(destChest);
            boolean canMerge = canMergeInto(destChest, sample, stackMax);
            if (!canMerge && firstFreeSlot >= 0) {
                destSlot = firstFreeSlot;
                destChest.setReserved(destSlot, true);
            }

            // Travel time is measured from the buyer's current position to the seller chest and
            // added to the current game tick.
            double distance = DeliveryQueue.distanceBetween(buyerPos, me.pos);
            long arrival = now + DeliveryQueue.ticksForDistance(distance);
            // The delivered stack is copied from the index entry with its count set to the amount
            // bought.
            ItemStack deliveryStack = me.stack.copy();
            deliveryStack.setCount(qty);
            DeliveryQueue.get(sp.server).enqueue(new PendingDelivery(
                sp.getUUID(), deliveryStack, arrival, buyerPos, me.slot, me.pos, destPos, destSlot));
            // Each fill is recorded separately, with its price and quantity, in the trade history.
            TradeHistory.get(sp.server).record(sp.server, itemKey, unitPrice, qty);

            totalBought += qty;
            totalSpent += cost;
            // The totals and the remaining room carry over to the next listing.
            destCapacity -= qty;
            if (seller != null) {
                ServerPlayer sellerPlayer = sp.server.getPlayerList().getPlayer(seller);
                // The seller's listing view is refreshed only if they are looking at this exact
                // block entity.
                if (sellerPlayer != null && sellerPlayer.containerMenu instanceof TradeChestMenu tcm
                        && tcm.getBlockEntity() == tcbe) {
                    sendListings(sellerPlayer, tcbe);
                }
            }
        }

        // The message reports a failure when nothing at all was bought, even if listings matched.
        if (totalBought <= 0) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cCouldn't buy any — out of " + OpenTradeConfig.currencyName(2) + " or space."), true);
        } else {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§aPurchased " + totalBought + "× " + sample.getHoverName().getString() + " for " + OpenTradeConfig.formatMoney(totalSpent) + " " + OpenTradeConfig.currencyNameForCents(totalSpent) + "."), true);
        }
        // The refreshes use an empty market query and the remembered detail timeframe.
        sendWallet(sp);
        sendPending(sp);
        sendMarketResults(sp, "");
        sendItemDetail(sp, itemKey, timeframeFor(sp));
        // Sellers who are online see their new balance; offline sellers are credited without a
        // sync.
        for (UUID seller : sellersToNotify) {
            ServerPlayer sellerPlayer = sp.server.getPlayerList().getPlayer(seller);
            if (sellerPlayer != null) sendWallet(sellerPlayer);
        }
    }

    /** Item Detail page's stack picker: buy a single uniquely-listed stack. */
    private static void handleBuyUniqueStack(BuyUniqueStackPayload payload, ServerPlayer sp) {
        // Buys from one chosen chest slot. The client supplies the price it saw, and the purchase
        // goes ahead only if the live listing still has that price.
        int unitPrice = payload.expectedUnitPrice();
        if (unitPrice <= 0) return;

        GlobalPos destPos = BUYER_CHEST.get(sp.getUUID());
        if (destPos == null) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cOpen the market from your Trade Chest to buy."), true);
            return;
        }
        ServerLevel destLevel = sp.server.getLevel(destPos.dimension());
        if (destLevel == null || !(destLevel.getBlockEntity(destPos.pos()) instanceof TradeChestBlockEntity destChest)
                || destChest.getOwnerUuid() == null || !destChest.getOwnerUuid().equals(sp.getUUID())) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cYour Trade Chest is no longer available."), true);
            BUYER_CHEST.remove(sp.getUUID());
            return;
        }

        // A missing seller level is reported in the same way as a missing chest.
        ServerLevel sellerLevel = sp.server.getLevel(payload.chestPos().dimension());
        // Only a chest in the market index is loaded, so a client can't make the server load
        // chunks at positions of its choosing.
        TradeChestBlockEntity sellerChest = MarketIndex.get(sp.server).get(payload.chestPos()) == null
            ? null : loadChestBE(sp.server, payload.chestPos());
        // A chest absent from the index is never loaded, so it gives the same message as a
        // vanished listing.
        if (sellerLevel == null || sellerChest == null) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cThat listing is no longer available."), true);
            return;
        }
        int slot = payload.slot();
        // Out-of-range slots are ignored without a message.
        if (slot < 0 || slot >= TradeChestBlockEntity.SIZE) return;
        Listing live = sellerChest.getListing(slot);
        // A changed or removed listing refreshes the detail view for the last item the player
        // viewed.
        if (live == null || live.unitPrice() != unitPrice) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cThat listing's price changed or it was removed."), true);
            sendItemDetail(sp, lastDetailItemKey(sp), timeframeFor(sp));
            return;
        }
        ItemStack sellerStack = sellerChest.getItem(slot);
        if (sellerStack.isEmpty()) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cThat listing is empty."), true);
            return;
        }
        UUID seller = sellerChest.getOwnerUuid();
        // A chest with no owner is refused with the same message as the player's own listing.
        if (seller == null || seller.equals(sp.getUUID())) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cYou can't buy your own listing."), true);
            return;
        }

        String itemKey = itemKeyOf(sellerStack);
        int stackMax = sellerStack.getMaxStackSize();
        // Room in the buyer's chest is measured against the live seller stack, including its
        // components.
        int destCapacity = computeDestCapacity(destChest, sellerStack, stackMax);
        if (destCapacity <= 0) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cYour Trade Chest has no room for this item."), true);
            return;
        }

        WalletState ws = WalletState.get(sp.server);
        long balance = ws.balance(sp.getUUID());
        // Requests below 1 are treated as 1. Then qty = min(requested, seller count, room, balance
        // / price). For 16 requested, 10 in stock, 64 room and 500 cents at 40, qty is min(10, 12)
        // = 10.
        int requested = Math.max(1, payload.requestedQty());
        int qty = Math.min(requested, Math.min(sellerStack.getCount(), destCapacity));
        qty = (int) Math.min(qty, balance / unitPrice);
        if (qty <= 0) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cNot enough emeralds or chest space."), true);
            return;
        }
        // In that example, 10 < 16 with more than one requested, so nothing is bought. A request
        // for 1 buys whatever single unit is possible.
        if (requested > 1 && qty < requested) {
            // All-or-nothing when user explicitly asked for >1.
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cCan't buy the whole stack — buy one at a time."), true);
            return;
        }
        long cost = (long) qty * unitPrice;
        // Debited after every check has passed, so a refusal above leaves the wallet untouched.
        if (!ws.tryDebit(sp.getUUID(), cost)) {
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cNot enough " + OpenTradeConfig.currencyName(2) + "."), true);
            return;
        }
        // The seller is credited the net amount whether or not they are online.
        ws.add(seller, sellerNet(cost));

        // The delivery copy is taken before the shrink, so it keeps the seller stack's components
        // with count qty.
        ItemStack deliveryStack = sellerStack.copy();
        deliveryStack.setCount(qty);
        sellerStack.shrink(qty);
        if (sellerStack.isEmpty()) { sellerChest.setItem(slot, ItemStack.EMPTY); sellerChest.clearListing(slot); }
        else { sellerChest.setItem(slot, sellerStack); }

        // The slot is reserved on the same terms as in handleBuy, with the delivered stack as the
        // merge sample.
        int destSlot = -1;
        boolean canMerge = canMergeInto(destChest, deliveryStack, stackMax);
        int firstFree = firstFreeSlotOf(destChest);
        if (!canMerge && firstFree >= 0) {
            destSlot = firstFree;
            destChest.setReserved(destSlot, true);
        }
        long now = sp.level().getGameTime();
        GlobalPos buyerPos = GlobalPos.of(sp.level().dimension(), sp.blockPosition());
        // Travel time runs from the buyer's position to the seller chest given in the payload.
        double distance = DeliveryQueue.distanceBetween(buyerPos, payload.chestPos());
        long arrival = now + DeliveryQueue.ticksForDistance(distance);
        DeliveryQueue.get(sp.server).enqueue(new PendingDelivery(
            sp.getUUID(), deliveryStack, arrival, buyerPos, slot, payload.chestPos(), destPos, destSlot));
        TradeHistory.get(sp.server).record(sp.server, itemKey, unitPrice, qty);

        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§aPurchased " + qty + "× " + deliveryStack.getHoverName().getString() + " for " + OpenTradeConfig.formatMoney(cost) + " " + OpenTradeConfig.currencyNameForCents(cost) + "."), true);
        sendWallet(sp);
        sendPending(sp);
        sendMarketResults(sp, "");
        sendItemDetail(sp, itemKey, timeframeFor(sp));

        // An online seller gets a wallet sync, and a listing sync too if they have this chest
        // open.
        ServerPlayer sellerPlayer = sp.server.getPlayerList().getPlayer(seller);
        if (sellerPlayer != null) {
            sendWallet(sellerPlayer);
            if (sellerPlayer.containerMenu instanceof TradeChestMenu tcm && tcm.getBlockEntity() == sellerChest) {
                sendListings(sellerPlayer, sellerChest);
            }
        }
    }

    /**
     * Delegates to lastDetailItemFor, so it returns "" when nothing is remembered.
     */
    private static String lastDetailItemKey(ServerPlayer sp) { return lastDetailItemFor(sp); }

    /** 1 = day, 7 = week, ≤0 = all-time (no cutoff). */
    private static ItemDetailPayload buildDetail(ServerPlayer sp, String itemKey, int timeframeDays) {
        // Natural ascending order puts the cheapest asks first. Listings of 5 at 10, 3 at 10 and 7
        // at 12 give levels (10, 8) and (12, 7).
        TreeMap<Integer, Integer> sellQtyByPrice = new TreeMap<>();
        ItemStack icon = ItemStack.EMPTY;
        // Own listings are included here, so the depth view shows every ask, unlike purchases.
        for (MarketEntry e : findListings(sp, itemKey, -1, true)) {
            sellQtyByPrice.merge(e.unitPrice, e.stack.getCount(), Integer::sum);
            if (icon.isEmpty()) icon = e.stack.copyWithCount(1);
        }
        List<ItemDetailPayload.Level> sells = new ArrayList<>();
        int n = 0;
        for (var en : sellQtyByPrice.entrySet()) {
            sells.add(new ItemDetailPayload.Level(en.getKey(), en.getValue()));
            // At most six ask levels are kept; the counter goes up after each add, so the sixth
            // add stops the loop.
            if (++n >= 6) break;
        }

        // Reverse order puts the highest bids first, and the top six are kept. Orders are merged
        // by price with whatever quantity they have left.
        TreeMap<Integer, Integer> buyQtyByPrice = new TreeMap<>(Comparator.reverseOrder());
        BuyOrderBook book = BuyOrderBook.get(sp.server);
        for (BuyOrder order : book.forItem(itemKey)) {
            buyQtyByPrice.merge(order.unitPrice(), order.qtyRemaining(), Integer::sum);
            // When no listing exists, a buy order's sample provides the icon.
            if (icon.isEmpty()) icon = order.sample().copyWithCount(1);
        }
        List<ItemDetailPayload.Level> buys = new ArrayList<>();
        int b = 0;
        for (var en : buyQtyByPrice.entrySet()) {
            buys.add(new ItemDetailPayload.Level(en.getKey(), en.getValue()));
            if (++b >= 6) break;
        }

        TradeHistory th = TradeHistory.get(sp.server);
        long now = System.currentTimeMillis();
        // Days are multiplied as a long, so the result cannot overflow: 7 days is now minus
        // 604,800,000 ms. Long.MIN_VALUE is set for all-time but unused, because that path reads
        // the full snapshot.
        long since = timeframeDays <= 0 ? Long.MIN_VALUE : now - timeframeDays * 86_400_000L;
        // All-time uses the full history snapshot; any positive window reads only the points since
        // the cutoff.
        List<TradePoint> windowed = timeframeDays <= 0 ? th.snapshot(itemKey) : th.pointsSince(itemKey, since);
        // Decimate large histories to about 120 evenly-spaced samples; first/last are
        // always included so the chart still spans the full window.
        final int maxPoints = 120;
        List<TradePoint> ds = windowed;
        if (windowed.size() > maxPoints) {
            ds = new ArrayList<>(maxPoints);
            // The stride is the ceiling of size / 120. With 500 points: (500+119)/120 = 5, so
            // indices 0, 5, …, 495 give 100 samples, and the last point (499) makes 101.
            int stride = (windowed.size() + maxPoints - 1) / maxPoints;
            for (int i = 0; i < windowed.size(); i += stride) ds.add(windowed.get(i));
            TradePoint last = windowed.get(windowed.size() - 1);
            // A reference check is enough, since ds holds the same objects as windowed.
            if (ds.isEmpty() || ds.get(ds.size() - 1) != last) ds.add(last);
        }
        List<ItemDetailPayload.HistoryPoint> hist = new ArrayList<>(ds.size());
        // Points are sent as age in ms before now rather than absolute timestamps.
        for (TradePoint p : ds) hist.add(new ItemDetailPayload.HistoryPoint(
            now - p.timestampMs(), p.unitPrice(), p.qty()));

        // Last Sale = most recent actual transaction (read from unfiltered history).
        TradePoint lastSale = th.lastSale(itemKey);
        // -1 tells the client there has been no sale yet.
        int lastSalePrice = lastSale == null ? -1 : lastSale.unitPrice();

        // Recent Trades Log — newest first, capped to 32, drawn from full history (ignores timeframe filter).
        List<TradePoint> all = th.snapshot(itemKey);
        int recentLimit = 32;
        List<ItemDetailPayload.HistoryPoint> recentTrades = new ArrayList<>(Math.min(all.size(), recentLimit));
        // Walks back from the end of the full snapshot and takes at most 32 points; the window
        // filter does not apply.
        for (int i = all.size() - 1, c = 0; i >= 0 && c < recentLimit; i--, c++) {
            TradePoint p = all.get(i);
            recentTrades.add(new ItemDetailPayload.HistoryPoint(now - p.timestampMs(), p.unitPrice(), p.qty()));
        }

        // A single payload carries both order book sides, the last sale price, the chosen
        // timeframe, the chart and the recent trades.
        return new ItemDetailPayload(itemKey, icon, sells, buys, lastSalePrice, timeframeDays, hist, recentTrades);
    }

    private static void sendItemDetail(ServerPlayer sp, String itemKey, int timeframeDays) {
        // A null or empty key does not overwrite the remembered detail item.
        if (itemKey != null && !itemKey.isEmpty()) LAST_DETAIL_ITEM.put(sp.getUUID(), itemKey);
        Services.network().sendToPlayer(sp, buildDetail(sp, itemKey, timeframeDays));
        // Refresh the picker too so newly listed/delisted chests update without reopen.
        Services.network().sendToPlayer(sp, buildUniqueStacks(sp, itemKey));
    }

    /**
     * Returns "" when the player has no stored query.
     */
    public static String lastMarketQueryFor(ServerPlayer sp) {
        return LAST_MARKET_QUERY.getOrDefault(sp.getUUID(), "");
    }

    public static String lastDetailItemFor(ServerPlayer sp) {
        return LAST_DETAIL_ITEM.getOrDefault(sp.getUUID(), "");
    }

    /**
     * Public access to the remembered timeframe, with -1 when none is stored.
     */
    public static int lastTimeframeFor(ServerPlayer sp) {
        return timeframeFor(sp);
    }

    /**
     * Lets code outside this class send the detail view and the stack picker together.
     */
    public static void sendItemDetailPublic(ServerPlayer sp, String itemKey, int timeframeDays) {
        sendItemDetail(sp, itemKey, timeframeDays);
    }

    /**
     * Lists every indexed slot holding this item key across all chests, including the player's own
     * marked as mine. The list is sorted cheapest first and cut to 256 entries.
     */
    private static ItemUniqueStacksPayload buildUniqueStacks(ServerPlayer sp, String itemKey) {
        List<ItemUniqueStacksPayload.Entry> out = new ArrayList<>();
        for (MarketIndex.ChestSnapshot c : new ArrayList<>(MarketIndex.get(sp.server).all())) {
            UUID owner = c.owner();
            for (MarketIndex.SlotSnapshot ss : c.slots()) {
                ItemStack stack = ss.stack();
                if (stack.isEmpty()) continue;
                if (!itemKey.equals(itemKeyOf(stack))) continue;
                boolean mine = owner.equals(sp.getUUID());
                out.add(new ItemUniqueStacksPayload.Entry(c.pos(), ss.slot(), ss.unitPrice(), stack.copy(), mine));
            }
        }
        // The sort is stable, so slots with equal prices keep the index's order.
        out.sort(Comparator.comparingInt(ItemUniqueStacksPayload.Entry::unitPrice));
        if (out.size() > 256) out = out.subList(0, 256);
        return new ItemUniqueStacksPayload(itemKey, out);
    }

    private static int timeframeFor(ServerPlayer sp) {
        return LAST_TIMEFRAME.getOrDefault(sp.getUUID(), -1); // -1 = all-time by default
    }

    /**
     * Total units of the sample that the chest's unlisted, unreserved slots can take. An empty
     * slot adds stackMax, and a same-item partial stack adds its missing room. Two empty slots and
     * one of 40 out of 64 give 64 + 64 + 24 = 152; slots with other items add nothing.
     */
    private static int computeDestCapacity(TradeChestBlockEntity destChest, ItemStack sample, int stackMax) {
        int cap = 0;
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            if (destChest.getListing(i) != null) continue;
            if (destChest.isReserved(i)) continue;
            ItemStack here = destChest.getItem(i);
            if (here.isEmpty()) cap += stackMax;
            else if (ItemStack.isSameItemSameComponents(here, sample)) cap += Math.max(0, stackMax - here.getCount());
        }
        return cap;
    }

    /** Room that an order's own reserved slots still hold for it; it counts for that order alone. */
    private static int boundCapacity(TradeChestBlockEntity destChest, UUID orderId) {
        int cap = 0;
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            if (orderId.equals(destChest.getBuyOrder(i)) && destChest.isReserved(i)) cap += destChest.getBuyOrderQty(i);
        }
        return cap;
    }

    /**
     * Returns the lowest-index empty slot that is neither listed nor reserved, or -1 if there is
     * none.
     */
    private static int firstFreeSlotOf(TradeChestBlockEntity dest) {
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            if (dest.getListing(i) != null) continue;
            if (dest.isReserved(i)) continue;
            if (dest.getItem(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * True when some unlisted, unreserved slot holds the same item and components below a full
     * stack, so a delivery could merge without a reservation.
     */
    private static boolean canMergeInto(TradeChestBlockEntity dest, ItemStack sample, int stackMax) {
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            if (dest.getListing(i) != null) continue;
            if (dest.isReserved(i)) continue;
            ItemStack here = dest.getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, sample) && here.getCount() < stackMax) return true;
        }
        return false;
    }

    /**
     * Item keys come from ItemKeys in every place, so listings, orders and history group
     * identically.
     */
    private static String itemKeyOf(ItemStack stack) { return ItemKeys.of(stack); }

    /**
     * Rebuilds a stack from a key with the player's registry access; handlePlaceBuyOrder treats an
     * empty result as an unknown item.
     */
    private static ItemStack sampleStackOf(ServerPlayer sp, String itemKey) {
        return ItemKeys.sample(itemKey, sp.registryAccess());
    }

    /**
     * Places or tops up a buy order. It reserves room in the bound chest, escrows the full price,
     * fills what it can from current listings at once, and keeps the rest open.
     */
    private static void handlePlaceBuyOrder(PlaceBuyOrderPayload payload, ServerPlayer sp) {
        String itemKey = payload.itemKey();
        int unitPrice = payload.unitPrice();
        int quantity = payload.quantity();
        // A non-positive price or quantity is ignored without a message; a small positive price
        // gets the minimum message.
        if (unitPrice <= 0 || quantity <= 0) return;
        if (unitPrice < MIN_LISTING_CENTS) {
            sp.sendSystemMessage(Component.literal("§cMinimum order price is " + OpenTradeConfig.formatMoney(MIN_LISTING_CENTS) + " " + OpenTradeConfig.currencyNameForCents(MIN_LISTING_CENTS) + "."), true);
            return;
        }

        GlobalPos destPos = BUYER_CHEST.get(sp.getUUID());
        if (destPos == null) {
            sp.sendSystemMessage(Component.literal("§cOpen the market from your Trade Chest first."), true);
            return;
        }
        ServerLevel destLevel = sp.server.getLevel(destPos.dimension());
        if (destLevel == null || !(destLevel.getBlockEntity(destPos.pos()) instanceof TradeChestBlockEntity destChest)
                || destChest.getOwnerUuid() == null || !destChest.getOwnerUuid().equals(sp.getUUID())) {
            sp.sendSystemMessage(Component.literal("§cYour Trade Chest is no longer available."), true);
            BUYER_CHEST.remove(sp.getUUID());
            return;
        }

        // An item key that does not resolve to a stack stops the order without a message.
        ItemStack sample = sampleStackOf(sp, itemKey);
        if (sample.isEmpty()) return;

        // Anti double-trade: caller has an active listing for this item key anywhere they own.
        BuyOrderBook book = BuyOrderBook.get(sp.server);
        // The player's own indexed chests are searched, and any listing of the same item blocks
        // the order.
        for (MarketIndex.ChestSnapshot c : new ArrayList<>(MarketIndex.get(sp.server).all())) {
            if (!c.owner().equals(sp.getUUID())) continue;
            for (MarketIndex.SlotSnapshot ss : c.slots()) {
                ItemStack here = ss.stack();
                if (here.isEmpty()) continue;
                if (!itemKey.equals(itemKeyOf(here))) continue;
                sp.sendSystemMessage(Component.literal("§cYou have an active sell listing for this item. Cancel it before buying."), true);
                return;
            }
        }
        // Anti double-trade: existing buy order for same key with a different price.
        for (BuyOrder ex : book.forBuyer(sp.getUUID())) {
            if (!ex.itemKey().equals(itemKey)) continue;
            if (ex.qtyRemaining() <= 0) continue;
            if (ex.unitPrice() == unitPrice) continue;
            sp.sendSystemMessage(Component.literal("§cYou already have a buy order for this item at " + OpenTradeConfig.formatMoney(ex.unitPrice()) + " E. Cancel it first to use a different price."), true);
            return;
        }

        // Look for an existing buy order at the same (item, price) bound to a slot in OUR chest.
        // If found, top-up its qty + escrow. The slot's existing binding is reused.
        UUID mergeOrderId = null;
        // Only orders bound to slots in this chest can be merged. A same-price order tied to
        // another chest leads to a new order here.
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            UUID id = destChest.getBuyOrder(i);
            if (id == null) continue;
            BuyOrder ex = book.get(id);
            if (ex == null) continue;
            if (!ex.buyer().equals(sp.getUUID())) continue;
            if (!ex.itemKey().equals(itemKey)) continue;
            if (ex.unitPrice() == unitPrice) { mergeOrderId = id; break; }
        }

        // Reserve destination slot capacity for the requested quantity (existing or new order).
        List<int[]> alloc = destChest.allocateBuyOrderSlots(sample, quantity, mergeOrderId);
        int allocatedQty = 0;
        for (int[] e : alloc) allocatedQty += e[1];
        if (allocatedQty <= 0) {
            sp.sendSystemMessage(Component.literal("§cNo free slot in your Trade Chest to reserve for this order."), true);
            return;
        }
        // Cap requested qty to whatever the chest can actually hold so we never escrow capital we can't deliver.
        int effectiveQty = Math.min(quantity, allocatedQty);
        // The escrow is price × quantity taken up front: 25 cents × 128 = 3200.
        long escrow = (long) unitPrice * effectiveQty;
        WalletState ws = WalletState.get(sp.server);
        // Slots are bound and the order is stored only after this debit succeeds.
        if (!ws.tryDebit(sp.getUUID(), escrow)) {
            sp.sendSystemMessage(Component.literal("§cNot enough " + OpenTradeConfig.currencyName(2) + " to escrow that order."), true);
            sendWallet(sp);
            return;
        }

        BuyOrder order;
        if (mergeOrderId != null) {
            BuyOrder existing = book.get(mergeOrderId);
            // A merged order keeps its id and adds the new quantity to what remains.
            order = existing.withQty(existing.qtyRemaining() + effectiveQty);
            book.put(order);
        } else {
            // A new order records the bound chest as its destination and the current game tick.
            order = new BuyOrder(UUID.randomUUID(), sp.getUUID(), itemKey, sample, unitPrice, effectiveQty, destPos, sp.level().getGameTime());
            book.put(order);
        }

        // Bind each allocated slot to this order; reserve only if the slot is empty.
        for (int[] e : alloc) {
            int slot = e[0];
            int qty = e[1];
            // The quantity is added to the slot's existing bound quantity, and only empty slots
            // are marked reserved.
            destChest.setBuyOrder(slot, order.id());
            destChest.setBuyOrderQty(slot, destChest.getBuyOrderQty(slot) + qty);
            if (destChest.getItem(slot).isEmpty()) destChest.setReserved(slot, true);
        }

        // Match: build a probe order with only the newly-added qty (matchOrderAgainstListings reads the passed object).
        BuyOrder matchProbe = order.withQty(effectiveQty);
        // The probe carries only the new quantity, so immediate matching cannot fill more than was
        // just escrowed. The helper leaves the book unchanged, and settlement happens below.
        int filled = matchOrderAgainstListings(sp, matchProbe);
        // Settle: shrink the live order by filled amount.
        BuyOrder live = book.get(order.id());
        if (live != null) {
            int newQty = live.qtyRemaining() - filled;
            if (newQty <= 0) {
                book.remove(order.id());
            } else {
                book.put(live.withQty(newQty));
            }
        }
        // The suffix appears only when chest room cut the quantity.
        String capNote = (effectiveQty < quantity) ? " §7(capped from " + quantity + " — chest capacity)" : "";
        sp.sendSystemMessage(Component.literal(filled > 0
            ? "§aOrder placed: filled " + filled + " of " + effectiveQty + " immediately." + capNote
            : "§aBuy order placed for " + effectiveQty + "× at " + OpenTradeConfig.formatMoney(unitPrice) + " each." + capNote), true);
        // After placement the wallet, pending deliveries, order list, chest slots, market rows and
        // detail view are all re-sent.
        sendWallet(sp);
        sendPending(sp);
        sendBuyOrders(sp);
        sendListings(sp, destChest);
        sendMarketResults(sp, "");
        sendItemDetail(sp, itemKey, timeframeFor(sp));
    }

    /**
     * Cancels one of the player's own orders, refunding price × remaining (25 × 40 = 1000) and
     * unbinding its slots.
     */
    private static void handleCancelBuyOrder(CancelBuyOrderPayload payload, ServerPlayer sp) {
        BuyOrderBook book = BuyOrderBook.get(sp.server);
        BuyOrder o = book.get(payload.orderId());
        if (o == null) return;
        // Orders owned by another player are ignored without a message.
        if (!o.buyer().equals(sp.getUUID())) return;
        long refund = (long) o.unitPrice() * o.qtyRemaining();
        WalletState.get(sp.server).add(sp.getUUID(), refund);
        book.remove(o.id());
        // Unbind its destination slot(s) and clear their reservation.
        ServerLevel destLevel = sp.server.getLevel(o.destChest().dimension());
        TradeChestBlockEntity destChest = null;
        if (destLevel != null && destLevel.getBlockEntity(o.destChest().pos()) instanceof TradeChestBlockEntity tcbe) {
            destChest = tcbe;
            for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
                // Every slot bound to this order is unbound and unreserved, whatever it holds.
                if (!o.id().equals(destChest.getBuyOrder(i))) continue;
                destChest.setBuyOrder(i, null);
                destChest.setReserved(i, false);
            }
        }
        sp.sendSystemMessage(Component.literal("§aOrder cancelled. Refunded " + OpenTradeConfig.formatMoney(refund) + " " + OpenTradeConfig.currencyNameForCents(refund) + "."), true);
        sendWallet(sp);
        sendBuyOrders(sp);
        if (destChest != null) sendListings(sp, destChest);
        // The detail view for the cancelled item is refreshed with the remembered timeframe.
        sendItemDetail(sp, o.itemKey(), timeframeFor(sp));
    }

    /** Find listings matching this order's item+price and deliver/refund; returns filled qty. */
    private static int matchOrderAgainstListings(ServerPlayer sp, BuyOrder order) {
        int filled = 0;

        // Reload destination chest to confirm capacity (in case the block changed under our feet).
        TradeChestBlockEntity destChest = loadChestBE(sp.server, order.destChest());
        if (destChest == null) return 0;
        int stackMax = order.sample().getMaxStackSize();
        // Room is the chest's free space plus the headroom in this order's own reserved slots.
        int destCapacity = computeDestCapacity(destChest, order.sample(), stackMax) + boundCapacity(destChest, order.id());
        if (destCapacity <= 0) return 0;

        WalletState ws = WalletState.get(sp.server);
        long now = sp.level().getGameTime();
        Set<UUID> sellersToNotify = new HashSet<>();

        // Listings come cheapest first and exclude the placing player's own, then the price filter
        // below keeps exact matches only.
        for (MarketEntry me : findListings(sp, order.itemKey(), -1)) {
            // qtyRemaining here is the probe's quantity, which caps how much this pass can fill.
            if (filled >= order.qtyRemaining()) break;
            if (destCapacity <= 0) break;
            if (me.unitPrice != order.unitPrice()) continue; // exact-match only
            ServerLevel sl = sp.server.getLevel(me.pos.dimension());
            if (sl == null) continue;
            TradeChestBlockEntity tcbe = loadChestBE(sp.server, me.pos);
            if (tcbe == null) continue;
            Listing live = tcbe.getListing(me.slot);
            // The live listing must still have the indexed price; otherwise the entry is skipped.
            if (live == null || live.unitPrice() != me.unitPrice) continue;
            ItemStack sellerStack = tcbe.getItem(me.slot);
            if (sellerStack.isEmpty() || !order.itemKey().equals(itemKeyOf(sellerStack))) continue;

            // The fill is the smallest of the order's unfilled amount, the seller's stock and the
            // room left.
            int qty = Math.min(order.qtyRemaining() - filled, sellerStack.getCount());
            qty = Math.min(qty, destCapacity);
            if (qty <= 0) continue;
            long settlePrice = (long) qty * me.unitPrice;
            long escrowReleased = (long) qty * order.unitPrice();
            // The listing and order prices are equal by this point, so the refund always works out
            // to zero here.
            long refund = escrowReleased - settlePrice;

            UUID seller = tcbe.getOwnerUuid();
            if (seller != null) {
                // The buyer paid at placement, so only the seller is credited here, with the net
                // amount.
                ws.add(seller, sellerNet(settlePrice));
                sellersToNotify.add(seller);
            }
            if (refund > 0) ws.add(sp.getUUID(), refund);

            sellerStack.shrink(qty);
            if (sellerStack.isEmpty()) { tcbe.setItem(me.slot, ItemStack.EMPTY); tcbe.clearListing(me.slot); }
            else { tcbe.setItem(me.slot, sellerStack); }

            ItemStack deliveryStack = me.stack.copy();
            deliveryStack.setCount(qty);
            // Prefer the bound buy-order slot; otherwise fall back to the first free slot.
            int destSlot = destChest.pickBoundSlotForDelivery(order.id(), deliveryStack);
            if (destSlot >= 0) {
                // Headroom decreases by delivered qty.
                int newQty = Math.max(0, destChest.getBuyOrderQty(destSlot) - qty);
                destChest.setBuyOrderQty(destSlot, newQty);
            } else {
                // Without a bound slot, a free slot is reserved only when no partial stack can
                // take the delivery.
                int firstFreeSlot = firstFreeSlotOf(destChest);
                boolean canMerge = canMergeInto(destChest, order.sample(), stackMax);
                if (!canMerge && firstFreeSlot >= 0) {
                    destSlot = firstFreeSlot;
                    destChest.setReserved(destSlot, true);
                }
            }
            // Travel time runs from the order's destination chest to the seller chest.
            double distance = DeliveryQueue.distanceBetween(order.destChest(), me.pos);
            long arrival = now + DeliveryQueue.ticksForDistance(distance);
            DeliveryQueue.get(sp.server).enqueue(new PendingDelivery(
                order.buyer(), deliveryStack, arrival, order.destChest(), me.slot, me.pos, order.destChest(), destSlot));
            TradeHistory.get(sp.server).record(sp.server, order.itemKey(), me.unitPrice, qty);

            filled += qty;
            destCapacity -= qty;
            if (seller != null) {
                ServerPlayer sellerPlayer = sp.server.getPlayerList().getPlayer(seller);
                if (sellerPlayer != null && sellerPlayer.containerMenu instanceof TradeChestMenu tcm
                        && tcm.getBlockEntity() == tcbe) {
                    sendListings(sellerPlayer, tcbe);
                }
            }
        }
        // Online sellers get one wallet sync each after the loop.
        for (UUID seller : sellersToNotify) {
            ServerPlayer sellerPlayer = sp.server.getPlayerList().getPlayer(seller);
            if (sellerPlayer != null) sendWallet(sellerPlayer);
        }
        return filled;
    }

    /** Inverse of matchOrderAgainstListings: scan all live buy orders for this item, fill
        any whose price equals the listing price, deduct that amount from order qty. */
    private static void matchBuyOrdersAgainstListing(ServerPlayer sellerPlayer, TradeChestBlockEntity sellerChest, int slot) {
        // Fills open buy orders from the listing just placed in this slot, starting with the
        // highest bids.
        ItemStack sellerStack = sellerChest.getItem(slot);
        Listing l = sellerChest.getListing(slot);
        // A slot with no listing or no stack has nothing to match.
        if (l == null || sellerStack.isEmpty()) return;
        String itemKey = itemKeyOf(sellerStack);
        int sellPrice = l.unitPrice();
        MinecraftServer server = sellerPlayer.server;
        BuyOrderBook book = BuyOrderBook.get(server);
        WalletState ws = WalletState.get(server);
        long now = sellerPlayer.level().getGameTime();
        // The seller chest's position is the starting point for every delivery made here.
        GlobalPos sellerPos = GlobalPos.of(sellerChest.getLevel().dimension(), sellerChest.getBlockPos());

        Set<UUID> buyersToNotify = new HashSet<>();
        // Highest bid first — priority order. Stop once bids fall below the sell price.
        for (BuyOrder order : book.forItemHighestFirst(itemKey)) {
            // Stopping here relies on forItemHighestFirst returning bids in falling order, so
            // every later bid is lower still.
            if (order.unitPrice() < sellPrice) break;
            // Bids above the ask are skipped, since matching needs an exact price.
            if (order.unitPrice() != sellPrice) continue;
            if (sellerStack.getCount() <= 0) break;
            // The order is read again because earlier passes of this loop may have changed or
            // removed it.
            BuyOrder live = book.get(order.id());
            if (live == null || live.qtyRemaining() <= 0) continue;
            // An order from the chest's owner is never filled from their own listing.
            if (live.buyer().equals(sellerChest.getOwnerUuid())) continue; // no self-trade

            ServerLevel destLevel = server.getLevel(live.destChest().dimension());
            if (destLevel == null) continue;
            TradeChestBlockEntity destChest = loadChestBE(server, live.destChest());
            // The order's chest must still exist and belong to the buyer; otherwise the order is
            // skipped.
            if (destChest == null || destChest.getOwnerUuid() == null || !destChest.getOwnerUuid().equals(live.buyer())) continue;

            int stackMax = sellerStack.getMaxStackSize();
            int destCap = computeDestCapacity(destChest, sellerStack, stackMax) + boundCapacity(destChest, live.id());
            if (destCap <= 0) continue;

            // An order with 30 left, 64 in stock and 100 room takes 30 and is removed; the
            // remaining 34 go on to the next order.
            int qty = Math.min(live.qtyRemaining(), sellerStack.getCount());
            qty = Math.min(qty, destCap);
            if (qty <= 0) continue;

            long settlePrice = (long) qty * sellPrice;
            long escrowReleased = (long) qty * live.unitPrice();
            // As in matchOrderAgainstListings, equal prices make the refund zero.
            long refund = escrowReleased - settlePrice;

            UUID seller = sellerChest.getOwnerUuid();
            if (seller != null) ws.add(seller, sellerNet(settlePrice));
            if (refund > 0) ws.add(live.buyer(), refund);

            // The delivery is copied before the seller stack shrinks, so it keeps that stack's
            // components.
            ItemStack deliveryStack = sellerStack.copyWithCount(qty);
            sellerStack.shrink(qty);
            if (sellerStack.isEmpty()) {
                sellerChest.setItem(slot, ItemStack.EMPTY);
                sellerChest.clearListing(slot);
            } else {
                sellerChest.setItem(slot, sellerStack);
            }

            int destSlot = destChest.pickBoundSlotForDelivery(live.id(), deliveryStack);
            if (destSlot >= 0) {
                int newQty = Math.max(0, destChest.getBuyOrderQty(destSlot) - qty);
                destChest.setBuyOrderQty(destSlot, newQty);
            } else {
                int firstFreeSlot = firstFreeSlotOf(destChest);
                // An emptied seller stack cannot be compared, so a single-item copy of the
                // delivery is used as the merge sample.
                ItemStack matchSample = sellerStack.isEmpty() ? deliveryStack.copyWithCount(1) : sellerStack;
                boolean canMerge = canMergeInto(destChest, matchSample, stackMax);
                if (!canMerge && firstFreeSlot >= 0) {
                    destSlot = firstFreeSlot;
                    destChest.setReserved(destSlot, true);
                }
            }
            double distance = DeliveryQueue.distanceBetween(live.destChest(), sellerPos);
            long arrival = now + DeliveryQueue.ticksForDistance(distance);
            DeliveryQueue.get(server).enqueue(new PendingDelivery(
                live.buyer(), deliveryStack, arrival, live.destChest(), slot, sellerPos, live.destChest(), destSlot));
            TradeHistory.get(server).record(server, itemKey, sellPrice, qty);

            // The order book is updated at once, so the next order read in this loop sees the
            // change.
            int newQty = live.qtyRemaining() - qty;
            if (newQty <= 0) book.remove(live.id()); else book.put(live.withQty(newQty));
            buyersToNotify.add(live.buyer());

            // The loop stops as soon as the seller's stack is used up.
            if (sellerStack.isEmpty()) break;
        }
        for (UUID b : buyersToNotify) {
            ServerPlayer bp = server.getPlayerList().getPlayer(b);
            // Each affected buyer who is online is sent their wallet, deliveries and orders once,
            // after all fills.
            if (bp != null) { sendWallet(bp); sendPending(bp); sendBuyOrders(bp); }
        }
        // The seller always gets a wallet sync, even when nothing matched.
        sendWallet(sellerPlayer);
    }

    /**
     * Sends every order the book lists for this player, with its id, key, sample, price and
     * remaining quantity.
     */
    public static void sendBuyOrders(ServerPlayer sp) {
        BuyOrderBook book = BuyOrderBook.get(sp.server);
        List<BuyOrdersSyncPayload.Entry> entries = new ArrayList<>();
        for (BuyOrder o : book.forBuyer(sp.getUUID())) {
            entries.add(new BuyOrdersSyncPayload.Entry(o.id(), o.itemKey(), o.sample(), o.unitPrice(), o.qtyRemaining()));
        }
        Services.network().sendToPlayer(sp, new BuyOrdersSyncPayload(entries));
    }

    /** Binds the given Trade Chest as the player's "buyer chest". */
    public static void markBuyerChest(ServerPlayer sp, TradeChestBlockEntity be) {
        // A chest not yet in a level cannot be bound. Ownership is not checked here; the purchase
        // and order handlers check it before use.
        if (be.getLevel() == null) return;
        BUYER_CHEST.put(sp.getUUID(), GlobalPos.of(be.getLevel().dimension(), be.getBlockPos()));
    }

    /** Open a villager/wandering-trader trading menu and sync wallet + trades. */
    public static boolean openVillagerTrading(AbstractVillager villager, ServerPlayer player, Component title) {
        // If opening fails, nothing is synced and false is returned.
        if (!VillagerTrading.open(villager, player, title)) return false;
        sendWallet(player);
        sendVillagerTrades(player);
        return true;
    }

    public static void sendVillagerTrades(ServerPlayer sp) {
        // Sends nothing unless the player is viewing a villager trade menu with a known villager.
        if (!(sp.containerMenu instanceof VillagerTradeMenu vtm)) return;
        AbstractVillager villager = vtm.villager();
        if (villager == null) return;
        String title = villager.getDisplayName().getString();
        Services.network().sendToPlayer(sp, new VillagerTradesSyncPayload(
            villager.getId(), title,
            VillagerTrading.snapshot(sp, villager)));
    }

    /** Refresh trade lists + wallet for all players currently viewing villagers on this server. */
    public static void sendVillagerTradesToViewers(MinecraftServer server) {
        // Only players in a villager trade menu are refreshed; everyone else is skipped.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.containerMenu instanceof VillagerTradeMenu) {
                sendVillagerTrades(p);
                sendWallet(p); // emerald counts changed too
            }
        }
    }

    public static void sendWallet(ServerPlayer sp) {
        // The balance is sent in cents, and the client formats it.
        long bal = WalletState.get(sp.server).balance(sp.getUUID());
        Services.network().sendToPlayer(sp, new WalletSyncPayload(bal));
    }

    public static void sendPending(ServerPlayer sp) {
        DeliveryQueue q = DeliveryQueue.get(sp.server);
        // Remaining ticks until arrival are clamped at zero: arrival 1200 at tick 1000 gives 200,
        // and an overdue delivery shows 0.
        long now = sp.level().getGameTime();
        List<PendingDelivery> mine = q.snapshot(sp.getUUID());
        List<PendingDeliverySyncPayload.Entry> entries = new ArrayList<>(mine.size());
        for (PendingDelivery d : mine) {
            entries.add(new PendingDeliverySyncPayload.Entry(
                d.stack(), Math.max(0L, d.arrivalTick() - now), d.destChestPos().pos(), d.destSlot()));
        }
        Services.network().sendToPlayer(sp, new PendingDeliverySyncPayload(entries));
    }

    /**
     * Sends one entry per slot, with price -1 for slots not listed. Before each entry is built, it
     * also clears stale buy order bindings in the chest.
     */
    public static void sendListings(ServerPlayer sp, TradeChestBlockEntity be) {
        BuyOrderBook book = BuyOrderBook.get(sp.server);
        List<ListingsSyncPayload.Entry> entries = new ArrayList<>();
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            Listing l = be.getListing(i);
            boolean reserved = be.isReserved(i);
            int unitPrice = l == null ? -1 : l.unitPrice();

            UUID boundId = be.getBuyOrder(i);
            BuyOrder boundOrder = (boundId == null) ? null : book.get(boundId);
            // Clean stale binding (order removed/cancelled but slot binding still present).
            if (boundId != null && boundOrder == null) {
                be.setBuyOrder(i, null);
                // The reservation is released only when the slot is empty, so a slot already
                // holding items keeps its flag.
                if (be.getItem(i).isEmpty() && reserved) { be.setReserved(i, false); reserved = false; }
                boundId = null;
            }
            // Also clean up qty=0 binding (order fully delivered) — slot is now a normal item slot.
            if (boundId != null && be.getBuyOrderQty(i) == 0 && !be.getItem(i).isEmpty()) {
                // The slot stops being tied to the order, but the order itself stays in the book.
                be.setBuyOrder(i, null);
                boundId = null;
                boundOrder = null;
            }
            // Slots bound to a live order carry its id, sample, the slot's bound quantity and the
            // bid price. The rest send only price and reservation.
            if (boundOrder != null) {
                entries.add(new ListingsSyncPayload.Entry(i, unitPrice, reserved,
                    Optional.of(boundId), boundOrder.sample(),
                    be.getBuyOrderQty(i), boundOrder.unitPrice()));
            } else {
                entries.add(new ListingsSyncPayload.Entry(i, unitPrice, reserved));
            }
        }
        Services.network().sendToPlayer(sp, new ListingsSyncPayload(entries));
    }

    /**
     * Takes the item from inventory slots in index order, shrinking matching stacks in place until
     * the amount is met. Asking for 10 with stacks of 4 and 64 takes 4, then 6, and returns 10.
     */
    private static int removeFromInventory(Inventory inv, Item item, int amount) {
        int taken = 0;
        for (int i = 0; i < inv.getContainerSize() && taken < amount; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) {
                int can = Math.min(s.getCount(), amount - taken);
                s.shrink(can); taken += can;
            }
        }
        return taken;
    }
}
