/*
 * Checks on Fabric who may break a Trade Chest and what comes out of it. It covers the open and
 * close signals, the lack of hopper access, refusals to a stranger and while a listing stands, and
 * the drops of a freed chest. The helpers place and open chests through Host, read the newest
 * action-bar text and collect the item entities standing at a block.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.MarketIndex;
import net.sysania.example.Host;
import net.sysania.net.SetListingPayload;
import net.sysania.platform.Services;

/** Break protection, breaking a free Trade Chest, hoppers, open and close signals. */
class BreakProtectionTest {
    private static String lastActionBar(ServerPlayer sp) {
        // Reads only the newest message and throws if the player was never sent one.
        return sp.actionBarMessages.get(sp.actionBarMessages.size() - 1).getString();
    }

    /** A new Trade Chest at pos, first used (so owned) by the given player, whose screen then shows it. */
    private static TradeChestBlockEntity ownChest(Host host, ServerPlayer owner, BlockPos pos) {
        // The Trade Chest block is set directly, with no conversion, so the first player to use it
        // becomes its owner.
        host.server.overworld().setBlock(pos, OpenTradeBlocks.TRADE_CHEST.defaultBlockState(), 3);
        host.actAs(owner);
        host.use(owner, pos);
        return (TradeChestBlockEntity) host.server.overworld().getBlockEntity(pos);
    }

    private static List<ItemStack> droppedAt(ServerLevel level, BlockPos pos) {
        List<ItemStack> out = new ArrayList<>();
        // The list keeps the level's entity order, and the assertions below expect the wheat
        // before the chest item.
        for (Entity e : level.entities) {
            if (e instanceof ItemEntity item && e.blockPosition().equals(pos)) out.add(item.getItem());
        }
        return out;
    }

    @Test
    void onlyAFreeChestBreaksAndItDropsItsContents(@TempDir Path game) {
        Host host = Host.start("fabric", game);
        ServerLevel level = host.server.overworld();
        ServerPlayer a = host.join("Bria", 0.5, 64, 0.5);
        ServerPlayer b = host.join("Carl", 1.5, 64, 0.5);
        BlockPos pos = new BlockPos(2, 64, 0);
        a.getInventory().setItem(0, new ItemStack(Items.WHEAT, 16));

        TradeChestBlockEntity chest = ownChest(host, a, pos);
        // The chest's latest block event carries value 1 while it is open and 0 after the screen
        // closes.
        assertTrue(level.sounds.contains(new Level.PlayedSound(pos, SoundEvents.CHEST_OPEN)));
        assertEquals(new Level.BlockEventRecord(pos, OpenTradeBlocks.TRADE_CHEST, 1, 1), level.blockEvents.get(level.blockEvents.size() - 1));
        // A puts the wheat in chest slot 0 (hotbar slot 0 is menu slot 55) and lists it.
        host.clickSlot(55, false);
        host.clickSlot(0, false);
        // 150 prices chest slot 0 at 1,50. It is sent as the current local client, which is the
        // owner.
        Services.network().sendToServer(new SetListingPayload(0, 150));
        host.screen().keyPressed(new KeyEvent(KeyEvent.ESCAPE));
        assertTrue(level.sounds.contains(new Level.PlayedSound(pos, SoundEvents.CHEST_CLOSE)));
        assertEquals(new Level.BlockEventRecord(pos, OpenTradeBlocks.TRADE_CHEST, 1, 0), level.blockEvents.get(level.blockEvents.size() - 1));
        // After closing, no face exposes any slot and no face gives up slot 0's wheat, so
        // automation cannot take the listed stack.
        for (Direction face : Direction.values()) {
            assertEquals(0, chest.getSlotsForFace(face).length);
            assertFalse(chest.canTakeItemThroughFace(0, chest.getItem(0), face));
        }

        assertFalse(host.breakBlock(b, pos));
        assertEquals("§cTrade Chest is owned by another player.", lastActionBar(b));
        // After this call the stranger is no longer stopped by ownership. The next refusal, the
        // active listing, also stops the owner.
        b.setGameMode(true, false);
        assertFalse(host.breakBlock(b, pos));
        assertEquals("§cTrade Chest has active sale offers.", lastActionBar(b));
        assertFalse(host.breakBlock(a, pos));
        assertEquals("§cTrade Chest has active sale offers.", lastActionBar(a));
        assertSame(chest, level.getBlockEntity(pos));

        host.use(a, pos);
        // A price of 0 takes slot 0 off sale. With no reason left, the owner's break then
        // succeeds.
        Services.network().sendToServer(new SetListingPayload(0, 0));
        host.screen().onClose();
        assertTrue(host.breakBlock(a, pos));
        assertSame(Blocks.AIR, level.getBlockState(pos).getBlock());
        // Breaking also removes the chest's entry from the market index.
        assertNull(MarketIndex.get(host.server).get(GlobalPos.of(Level.OVERWORLD, pos)));
        List<ItemStack> drops = droppedAt(level, pos);
        assertEquals(2, drops.size());
        assertTrue(ItemStack.matches(new ItemStack(Items.WHEAT, 16), drops.get(0)));
        // The drops are the stored wheat and one vanilla chest item.
        assertTrue(ItemStack.matches(new ItemStack(Items.CHEST), drops.get(1)));

        // A player with infinite materials gets no chest back.
        BlockPos other = new BlockPos(0, 64, 3);
        // The second player keeps the game mode set earlier, so breaking its own free chest drops
        // nothing.
        ownChest(host, b, other);
        host.screen().onClose();
        assertTrue(host.breakBlock(b, other));
        assertTrue(droppedAt(level, other).isEmpty());
    }
}
