/*
 * Checks TradeChestScreen.parsePriceCents. A comma or a point separates the cents, digits past the
 * second are cut off (0.999 gives 99), and surrounding spaces are ignored.
 */
package net.sysania.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** What the price field's text is worth in cents (0 means no valid price). */
class PriceFieldRulesTest {
    @Test
    void priceTextParsesToCents() {
        assertEquals(100, TradeChestScreen.parsePriceCents("1"));
        assertEquals(99, TradeChestScreen.parsePriceCents("0,99"));
        assertEquals(150, TradeChestScreen.parsePriceCents("1,5"));
        assertEquals(5, TradeChestScreen.parsePriceCents("0.05"));
        assertEquals(99, TradeChestScreen.parsePriceCents("0.999"));
        assertEquals(75, TradeChestScreen.parsePriceCents(",75"));
        assertEquals(1234567800, TradeChestScreen.parsePriceCents(" 12345678 "));
        // "21474837" would be 2147483700 cents, above the int maximum of 2147483647, so it is
        // refused like text, zero and negatives.
        for (String invalid : new String[] {"", "abc", "0", "-1", "21474837", "99999999999999999999"}) {
            assertEquals(0, TradeChestScreen.parsePriceCents(invalid), invalid);
        }
    }
}
