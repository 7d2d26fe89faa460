/*
 * Holds the mod's shared server-side entry points. init registers the common network setup.
 * onServerTick advances each trading subsystem once per server tick in a fixed order.
 * canDestroyBlock decides whether a player may break a block, and only Trade Chests can be
 * refused.
 */
package net.sysania;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.BuyOrderBook;
import net.sysania.data.DeliveryQueue;
import net.sysania.data.SpoilageSweeper;
import net.sysania.data.VillagerTrading;
import net.sysania.data.WealthTracker;
import net.sysania.net.OpenTradeNet;
import net.sysania.net.UiRefresher;

public class OpenTrade {
    public static final String MOD_ID = "opentrade";

    public static void init() {
        OpenTradeNet.registerCommon();
        System.out.println("[OpenTrade] Initialized.");
    }

    /**
     * The subsystems run one after another within the same tick, and the UI refresh runs last,
     * after deliveries, wealth tracking, spoilage and villager drift have had their turn.
     */
    public static void onServerTick(MinecraftServer server) {
        DeliveryQueue.tickAll(server);
        WealthTracker.onServerTick(server);
        SpoilageSweeper.onServerTick(server);
        VillagerTrading.driftDaily(server);
        UiRefresher.onServerTick(server);
    }

    /**
     * Returns true to allow the break. Any block whose entity is not a Trade Chest is allowed at
     * once. For a Trade Chest the checks run in order and the first that fails supplies the
     * message, which is sent as an action-bar overlay.
     */
    public static boolean canDestroyBlock(ServerPlayer sp, BlockPos pos) {
        BlockEntity be = sp.level().getBlockEntity(pos);
        if (!(be instanceof TradeChestBlockEntity tc)) {
            return true;
        }

        // The dimension is part of the key, so the same coordinates in another dimension do not
        // match an order or delivery.
        GlobalPos gp = GlobalPos.of(sp.level().dimension(), pos);
        String reason = null;

        UUID owner = tc.getOwnerUuid();
        // Creative mode only skips the ownership check. A creative non-owner breaking a chest with
        // active listings is still refused, with the sale-offers message.
        if (owner != null && !owner.equals(sp.getUUID()) && !sp.isCreative()) {
            reason = "Trade Chest is owned by another player.";
        } else if (tc.hasActiveListings()) {
            reason = "Trade Chest has active sale offers.";
        } else if (BuyOrderBook.get(sp.server).hasOrderTiedTo(gp)) {
            reason = "Trade Chest has an open buy order.";
        } else if (DeliveryQueue.get(sp.server).hasDeliveryTo(gp)) {
            reason = "Trade Chest has an incoming delivery.";
        }

        if (reason == null) {
            return true;
        }

        sp.sendSystemMessage(Component.literal("\u00a7c" + reason), true);
        return false;
    }
}
