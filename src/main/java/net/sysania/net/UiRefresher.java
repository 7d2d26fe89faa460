package net.sysania.net;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.SpoilageSweeper;
import net.sysania.menu.MarketMenu;
import net.sysania.menu.TradeChestMenu;
import net.sysania.menu.VillagerTradeMenu;

/**
 * Periodic UI refresher. Runs off the server tick and re-sends the data
 * behind every open trade screen so price / wallet / queue changes show up
 * without the player having to reopen.
 */
public final class UiRefresher {
    /**
     * Runs every second tick; at 20 ticks per second that is 10 refreshes per second.
     */
    private static final int INTERVAL = 2;   // 10 Hz
    /**
     * Measured in ticks: 60 ticks is about 3 seconds at 20 ticks per second.
     */
    private static final int SWEEP_INTERVAL = 60;
    private static int counter = 0;
    private static int sweepCounter = 0;   // ticks since the last periodic whole-world spoilage sweep

    private UiRefresher() {}

    public static void onServerTick(MinecraftServer server) {
        if (server == null) return;
        // Pre-increment means work happens on every INTERVAL-th call, then the counter resets.
        if (++counter < INTERVAL) return;
        counter = 0;

        boolean anyOpenTradeMenu = false;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu instanceof TradeChestMenu tcm) {
                refreshTradeChest(sp, tcm);
                anyOpenTradeMenu = true;
            } else if (menu instanceof MarketMenu) {
                refreshMarket(sp);
                anyOpenTradeMenu = true;
            } else if (menu instanceof VillagerTradeMenu) {
                refreshVillager(sp);
            }
        }

        // while any trade UI is open, sweep the world for spoiled items every
        // ~3s. gated on an open menu so an empty server does no work.
        sweepCounter += INTERVAL;
        if (anyOpenTradeMenu && sweepCounter >= SWEEP_INTERVAL) {
            sweepCounter = 0;
            SpoilageSweeper.requestFullSweep(server);
        }
    }

    private static void refreshTradeChest(ServerPlayer sp, TradeChestMenu tcm) {
        TradeChestBlockEntity be = tcm.getBlockEntity();
        // A menu without a block entity has nothing to list, so the whole refresh is skipped,
        // wallet included.
        if (be == null) return;
        OpenTradeNet.sendListings(sp, be);
        // the screen's Market panel draws the same results as the Market menu
        OpenTradeNet.sendMarketResults(sp, OpenTradeNet.lastMarketQueryFor(sp));
        OpenTradeNet.sendWallet(sp);
        OpenTradeNet.sendPending(sp);
        OpenTradeNet.sendBuyOrders(sp);
    }

    private static void refreshVillager(ServerPlayer sp) {
        OpenTradeNet.sendVillagerTrades(sp);
        OpenTradeNet.sendWallet(sp);
    }

    private static void refreshMarket(ServerPlayer sp) {
        // re-run the last search so stock / owner-stock / price updates flow in
        OpenTradeNet.sendMarketResults(sp, OpenTradeNet.lastMarketQueryFor(sp));
        OpenTradeNet.sendWallet(sp);
        OpenTradeNet.sendPending(sp);
        OpenTradeNet.sendBuyOrders(sp);
        // also keep the open item-detail overlay live, using the player's
        // last selected timeframe.
        String key = OpenTradeNet.lastDetailItemFor(sp);
        // Only players who have opened an item detail get it re-sent; null or empty means none.
        if (key != null && !key.isEmpty())
            OpenTradeNet.sendItemDetailPublic(sp, key, OpenTradeNet.lastTimeframeFor(sp));
    }
}
