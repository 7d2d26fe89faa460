package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;
import net.sysania.example.Host;

/** Job 3: a config file that is not JSON gives the defaults, with a notice. */
class ConfigNotJsonTest {
    @Test
    void unreadableConfigGivesDefaults(@TempDir Path game) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"), "{\"currencyItem\": \"minecraft:diamond\", \"enableDeliveryTime\": false,");
        Host.start("fabric", game);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        assertSame(Items.EMERALD, OpenTradeConfig.currencyItem());
        System.setOut(stdout);
        assertTrue(OpenTradeConfig.enableDeliveryTime());
        assertEquals(1.0, OpenTradeConfig.deliveryTimeMultiplier());
        assertTrue(out.toString().matches("(?s)\\[OpenTrade\\] Failed to read config: .* \u2014 using defaults\\.\\R"), out.toString());
    }
}
