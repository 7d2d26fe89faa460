/*
 * Writes a config cut off after a trailing comma, which is not valid JSON, and expects the
 * defaults.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;

/** A config file that is not JSON gives the defaults, with a notice. */
class ConfigNotJsonTest {
    @Test
    void unreadableConfigGivesDefaults(@TempDir Path game) throws IOException {
        String printed = StartTestSupport.startWithConfig(game, "{\"currencyItem\": \"minecraft:diamond\", \"enableDeliveryTime\": false,");
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        // The false written before the break is ignored as well.
        assertTrue(OpenTradeConfig.enableDeliveryTime());
        assertEquals(1.0, OpenTradeConfig.deliveryTimeMultiplier());
        // matches must cover the whole printed text, so this notice has to be the only line
        // printed.
        assertTrue(printed.matches("(?s)\\[OpenTrade\\] Failed to read config: .* \u2014 using defaults\\.\\R"), printed);
    }
}
