package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;
import net.sysania.data.DeliveryQueue;
import net.sysania.example.Host;

/** Job 3: a multiplier of 2.5 makes 10 blocks take 300 ticks; an unknown currency id falls back to emerald. */
class ConfigMultiplierTest {
    @Test
    void multiplierScalesDeliveryAndUnknownCurrencyFallsBack(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"), "{\"currencyItem\": \"minecraft:ruby\", \"deliveryTimeMultiplier\": 2.5}");
        Host.start("fabric", game);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        System.setOut(stdout);
        assertEquals(300, DeliveryQueue.ticksForDistance(10));
        assertTrue(out.toString().contains("[OpenTrade] Invalid currencyItem 'minecraft:ruby'; falling back to minecraft:emerald"), out.toString());
    }
}
