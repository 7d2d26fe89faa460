/*
 * Converts a vanilla chest holding fresh bread and wheat and lists an older bread stack from the
 * hotbar. It then advances one shelf life and opens the chest for a tick so a sweep runs. Only the
 * old, listed stack must become rotten flesh, keeping its count of 5, and standard error is
 * captured around that tick to check the logged message. After a restart, exactly one cellar
 * update for this chest's position must be scheduled.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.*;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.calories.cellar.CellarContainerUpdater;
import net.sysania.calories.spoilage.FoodFreshnessHelper;
import net.sysania.example.Host;

/** Spoiled food in a listed Trade Chest turns into rotten flesh when a sweep reaches it; chests schedule the cellar updater. */
class SpoilageTest {
    @Test
    void spoiledFoodRotsInTradeChest(@TempDir Path game) {
        Host host = Host.start("fabric", game);
        ServerPlayer a = host.join("Alice", 0.5, 64, 0.5);
        BlockPos pos = host.placeChest(host.server.overworld(), new BlockPos(2, 64, 0), Direction.EAST);
        ChestBlockEntity vanilla = (ChestBlockEntity) host.server.overworld().getBlockEntity(pos);
        ItemStack fresh = new ItemStack(Items.BREAD, 3), old = new ItemStack(Items.BREAD, 5);
        // The two bread stacks differ only in their created time, so freshness alone decides which
        // one rots.
        FoodFreshnessHelper.setCreatedTime(fresh, 100_000);
        FoodFreshnessHelper.setCreatedTime(old, 0);
        vanilla.setItem(0, fresh);
        vanilla.setItem(1, new ItemStack(Items.WHEAT, 7));
        a.getInventory().setItem(0, old);
        host.use(a, pos);
        host.click("Convert");
        // Converting must schedule this chest; the newest entry in SCHEDULED is the one checked.
        assertEquals(pos, CellarContainerUpdater.SCHEDULED.get(CellarContainerUpdater.SCHEDULED.size() - 1).pos());
        host.listFromHotbar("1,00");
        host.screen().onClose();
        TradeChestBlockEntity be = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(pos);
        // The listed hotbar bread goes to slot 2, after bread in slot 0 and wheat in slot 1.
        assertNotNull(be.getListing(2));

        host.tick((int) FoodFreshnessHelper.SHELF_LIFE_TICKS);
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is swapped only around opening the chest and the tick, and is restored
        // right after.
        System.setErr(new PrintStream(err, true));
        host.use(a, pos);
        host.tick(1);
        System.setErr(stderr);
        assertTrue(ItemStack.matches(new ItemStack(Items.ROTTEN_FLESH, 5), be.getItem(2)));
        assertTrue(ItemStack.matches(fresh, be.getItem(0)) && be.getItem(1).is(Items.WHEAT));
        assertTrue(err.toString().contains("Converted 1 spoiled stack(s) -> rotten flesh at " + pos), err.toString());

        // The size before the restart is kept so that only updates scheduled by loading are
        // compared.
        int scheduled = CellarContainerUpdater.SCHEDULED.size();
        host.restart();
        assertEquals(List.of(new CellarContainerUpdater.Update(host.server.overworld(), pos)),
                CellarContainerUpdater.SCHEDULED.subList(scheduled, CellarContainerUpdater.SCHEDULED.size()));
    }
}
