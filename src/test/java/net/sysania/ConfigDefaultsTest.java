/*
 * Starts with no config file, then checks both the values in use and the file written under
 * config.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;
import net.sysania.example.Host;

/** Without opentrade.json one is written with the defaults, and they are used. */
class ConfigDefaultsTest {
    @Test
    void missingConfigIsWrittenWithDefaults(@TempDir Path game) throws IOException {
        Host.start("fabric", game);
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        // At the default multiplier of 1.0, ten blocks take 120 ticks.
        assertEquals(120, net.sysania.data.DeliveryQueue.ticksForDistance(10));
        // The exact text uses a two-space indent, keeps the keys in this order, and has no
        // trailing newline.
        assertEquals("{\n  \"currencyItem\": \"minecraft:emerald\",\n  \"enableDeliveryTime\": true,\n  \"deliveryTimeMultiplier\": 1.0\n}",
                Files.readString(game.resolve("config/opentrade.json")));
    }
}
