/*
 * Starts the game with a config that names a sword, an item with durability, and a multiplier of
 * 250, then checks the emerald fallback and the cap at 100.0.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;

/** A damageable currency falls back to emerald; a multiplier above 100 is capped. */
class ConfigDamageableTest {
    @Test
    void damageableCurrencyFallsBackAndMultiplierIsCapped(@TempDir Path game) throws IOException {
        // The text returned is what was printed during start-up; the fallback notice is checked in
        // it below.
        String printed = StartTestSupport.startWithConfig(game, "{\"currencyItem\": \"minecraft:iron_sword\", \"deliveryTimeMultiplier\": 250}");
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        assertEquals(100.0, OpenTradeConfig.deliveryTimeMultiplier());
        assertTrue(printed.contains("[OpenTrade] Invalid currencyItem 'minecraft:iron_sword'; falling back to minecraft:emerald"), printed);
    }
}
