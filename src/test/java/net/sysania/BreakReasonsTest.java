/*
 * Walks one Trade Chest on NeoForge through every reason the break event refuses. Each cause is
 * removed in turn, and the action-bar text must name the next one. The chest gets a listing, a
 * reserved slot, a buy order at its position and a pending delivery to it. Only after that
 * delivery lands does the owner's break succeed.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.BuyOrder;
import net.sysania.data.BuyOrderBook;
import net.sysania.data.DeliveryQueue;
import net.sysania.data.Listing;
import net.sysania.data.PendingDelivery;
import net.sysania.example.Host;

/** The four break reasons, each shown only once the ones before it are gone (on NeoForge's break event). */
class BreakReasonsTest {
    private static String lastActionBar(ServerPlayer sp) {
        return sp.actionBarMessages.get(sp.actionBarMessages.size() - 1).getString();
    }

    @Test
    void breakReasonsComeInTheirOrder(@TempDir Path game) {
        Host host = Host.start("neoforge", game);
        ServerLevel level = host.server.overworld();
        ServerPlayer a = host.join("Dora", 0.5, 64, 0.5);
        ServerPlayer b = host.join("Emil", 1.5, 64, 0.5);
        BlockPos pos = new BlockPos(2, 64, 0);
        GlobalPos gp = GlobalPos.of(Level.OVERWORLD, pos);
        level.setBlock(pos, OpenTradeBlocks.TRADE_CHEST.defaultBlockState(), 3);
        // The first player to use the new block becomes its owner.
        host.use(a, pos);
        host.screen().onClose();
        TradeChestBlockEntity chest = (TradeChestBlockEntity) level.getBlockEntity(pos);
        chest.setItem(0, new ItemStack(Items.WHEAT, 4));
        chest.setListing(0, Listing.forSale(100));
        // The order's position equals the chest's, and that is what ties the order to this chest.
        BuyOrder order = new BuyOrder(UUID.randomUUID(), a.getUUID(), "minecraft:bread", new ItemStack(Items.BREAD), 50, 3, gp, 0);
        BuyOrderBook.get(host.server).put(order);
        // The delivery is due one tick after the current game time, so the two ticks below are
        // enough for it to land.
        DeliveryQueue.get(host.server).enqueue(new PendingDelivery(a.getUUID(), new ItemStack(Items.DIAMOND), level.getGameTime() + 1,
                gp, 1, gp, gp, 5));

        assertFalse(host.breakBlock(b, pos));
        assertEquals("§cTrade Chest is owned by another player.", lastActionBar(b));
        assertFalse(host.breakBlock(a, pos));
        assertEquals("§cTrade Chest has active sale offers.", lastActionBar(a));
        chest.clearListing(0);
        // A reserved slot with no listing is refused with the same sale-offers message.
        chest.setReserved(7, true);
        assertFalse(host.breakBlock(a, pos));
        assertEquals("§cTrade Chest has active sale offers.", lastActionBar(a));
        chest.setReserved(7, false);
        assertFalse(host.breakBlock(a, pos));
        assertEquals("§cTrade Chest has an open buy order.", lastActionBar(a));
        BuyOrderBook.get(host.server).remove(order.id());
        assertFalse(host.breakBlock(a, pos));
        assertEquals("§cTrade Chest has an incoming delivery.", lastActionBar(a));
        host.tick(2);
        // Once the diamond sits in slot 5 nothing is incoming, so the owner's break goes through.
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND), chest.getItem(5)));
        assertTrue(host.breakBlock(a, pos));
    }
}
