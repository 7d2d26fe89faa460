package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;
import net.sysania.example.Host;

/** Job 3: an id that does not parse falls back to emerald; a multiplier that is a string gives 1.0. */
class ConfigUnparseableTest {
    @Test
    void unparseableCurrencyFallsBackAndStringMultiplierGivesOne(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"), "{\"currencyItem\": \"Not An Id!\", \"deliveryTimeMultiplier\": \"fast\"}");
        Host.start("fabric", game);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        System.setOut(stdout);
        assertEquals(1.0, OpenTradeConfig.deliveryTimeMultiplier());
        assertTrue(out.toString().contains("[OpenTrade] Invalid currencyItem 'Not An Id!'; falling back to minecraft:emerald"), out.toString());
    }
}
