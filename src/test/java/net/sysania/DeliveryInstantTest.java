package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sysania.data.DeliveryQueue;

/** Delivery ticks: a multiplier of 0 (kept, unlike a negative one) makes every delivery instant, even across dimensions. */
class DeliveryInstantTest {
    @Test
    void zeroMultiplierMeansInstantDelivery(@TempDir Path game) throws Exception {
        StartTestSupport.startWithConfig(game, "{\"deliveryTimeMultiplier\": 0}");
        // At 0, even 1000 blocks take no time.
        assertEquals(0, DeliveryQueue.ticksForDistance(1000));
        // One block takes 20 ticks at 1.0, and that minimum does not survive a zero multiplier.
        assertEquals(0, DeliveryQueue.ticksForDistance(1));
    }
}
