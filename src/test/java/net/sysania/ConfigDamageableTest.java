package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;
import net.sysania.example.Host;

/** Job 3: a damageable currency falls back to emerald; a multiplier above 100 is capped. */
class ConfigDamageableTest {
    @Test
    void damageableCurrencyFallsBackAndMultiplierIsCapped(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"), "{\"currencyItem\": \"minecraft:iron_sword\", \"deliveryTimeMultiplier\": 250}");
        Host.start("fabric", game);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        System.setOut(stdout);
        assertEquals(100.0, OpenTradeConfig.deliveryTimeMultiplier());
        assertTrue(out.toString().contains("[OpenTrade] Invalid currencyItem 'minecraft:iron_sword'; falling back to minecraft:emerald"), out.toString());
    }
}
