/*
 * Starts with a currency id that names no registered item and a multiplier of 2.5, then checks the
 * fallback and the scaled delivery time.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;
import net.sysania.data.DeliveryQueue;

/** A multiplier of 2.5 makes 10 blocks take 300 ticks; an unknown currency id falls back to emerald. */
class ConfigMultiplierTest {
    @Test
    void multiplierScalesDeliveryAndUnknownCurrencyFallsBack(@TempDir Path game) throws IOException {
        String printed = StartTestSupport.startWithConfig(game, "{\"currencyItem\": \"minecraft:ruby\", \"deliveryTimeMultiplier\": 2.5}");
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        // 2.5 × the default 120 ticks for 10 blocks = 300.
        assertEquals(300, DeliveryQueue.ticksForDistance(10));
        // The notice names both the rejected id and the item used in its place.
        assertTrue(printed.contains("[OpenTrade] Invalid currencyItem 'minecraft:ruby'; falling back to minecraft:emerald"), printed);
    }
}
