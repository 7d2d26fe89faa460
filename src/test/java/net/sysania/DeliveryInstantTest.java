package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sysania.data.DeliveryQueue;
import net.sysania.example.Host;

/** Delivery ticks: a multiplier of 0 (kept, unlike a negative one) makes every delivery instant, even across dimensions. */
class DeliveryInstantTest {
    @Test
    void zeroMultiplierMeansInstantDelivery(@TempDir Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"), "{\"deliveryTimeMultiplier\": 0}");
        Host.start("fabric", game);
        assertEquals(0, DeliveryQueue.ticksForDistance(1000));
        assertEquals(0, DeliveryQueue.ticksForDistance(1));
    }
}
