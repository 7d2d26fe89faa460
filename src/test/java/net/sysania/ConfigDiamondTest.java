/*
 * Writes a config with diamonds as currency, delivery time off and a negative multiplier. A then
 * sells two bread at 1,50, and B buys both with one shift-click. The test checks that deposits
 * take only diamonds, that the currency name is singular or plural by amount, and that the goods
 * arrive after a single tick.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.*;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.*;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.example.Host;

/** Diamonds as the currency, delivery time off (a negative multiplier reads as 1.0). */
class ConfigDiamondTest {
    @Test
    void diamondCurrencyAndInstantDelivery(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"),
                "{\"currencyItem\": \"minecraft:diamond\", \"enableDeliveryTime\": false, \"deliveryTimeMultiplier\": -3}");
        Host host = Host.start("fabric", game);
        ServerPlayer a = host.join("Alice", 0.5, 64, 0.5), b = host.join("Bob", 40.5, 64, 0.5);
        BlockPos chestA = host.placeChest(host.server.overworld(), new BlockPos(2, 64, 0), Direction.EAST);
        BlockPos chestB = host.placeChest(host.server.overworld(), new BlockPos(42, 64, 0), Direction.EAST);
        a.getInventory().setItem(0, new ItemStack(Items.BREAD, 2));
        host.use(a, chestA);
        host.click("Convert");
        host.listFromHotbar("1,50");

        host.actAs(b);
        host.use(b, chestB);
        host.click("Convert");
        host.use(b, chestB);
        // B holds both diamonds and emeralds, so the deposits can show which item counts.
        b.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 3));
        b.getInventory().setItem(1, new ItemStack(Items.EMERALD, 3));
        host.click("+1");
        host.tick(2);
        assertTrue(host.shown().contains("1,00 Diamond"), host.shown().toString());
        // Only 2 diamonds are left in hand, so +64 deposits those and the balance reads 3,00; the
        // emeralds stay at 3.
        host.click("+64");
        host.tick(2);
        assertTrue(host.shown().contains("3,00 Diamonds"), host.shown().toString());
        assertEquals(3, b.getInventory().countItem(Items.EMERALD));

        // (-172, -15) opens the first market row. After that, a shift-click at (16, 151) buys the
        // whole stack in the first grid cell, as MarketTest.clickCell does.
        host.clickAt(host.screen().getGuiLeft() - 174 - 8 + 10, host.screen().getGuiTop() - 52 - 4 + 36 + 5);
        host.tick(2);
        Minecraft.getInstance().setShiftDown(true);
        host.clickAt(host.screen().getGuiLeft() + 16, host.screen().getGuiTop() + 142 + 9);
        // 2 bread × 150 = 300 cents, shown as 3,00 Diamonds.
        assertTrue(b.actionBarMessages.toString().contains("for 3,00 Diamonds."), b.actionBarMessages.toString());
        host.tick(1);
        assertEquals(2, ((TradeChestBlockEntity) host.server.overworld().getBlockEntity(chestB)).getItem(0).getCount());
        assertEquals(1.0, OpenTradeConfig.deliveryTimeMultiplier());
    }
}
