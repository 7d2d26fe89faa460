package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;

/** An id that does not parse falls back to emerald; a multiplier that is a string gives 1.0. */
class ConfigUnparseableTest {
    @Test
    void unparseableCurrencyFallsBackAndStringMultiplierGivesOne(@TempDir Path game) throws IOException {
        // Spaces, capitals and the "!" make the id unparseable; a string multiplier reads as 1.0.
        String printed = StartTestSupport.startWithConfig(game, "{\"currencyItem\": \"Not An Id!\", \"deliveryTimeMultiplier\": \"fast\"}");
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        assertEquals(1.0, OpenTradeConfig.deliveryTimeMultiplier());
        assertTrue(printed.contains("[OpenTrade] Invalid currencyItem 'Not An Id!'; falling back to minecraft:emerald"), printed);
    }
}
