/*
 * Starts the Fabric host so the config is loaded, then checks how cent amounts are formatted and
 * when the currency name is singular.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sysania.example.Host;

/** Money in cents shown German style, currency names singular only at exactly one unit. */
class MoneyRulesTest {
    @Test
    void moneyFormattingAndCurrencyNames(@TempDir Path game) {
        Host.start("fabric", game);
        // -123456 cents prints with a dot between thousands, a comma before the two cent digits
        // and the sign in front.
        assertEquals("-1.234,56", OpenTradeConfig.formatMoney(-123456));
        assertEquals("0,03", OpenTradeConfig.formatMoney(3));
        // Below one whole unit the sign stays and a leading 0 is printed.
        assertEquals("-0,05", OpenTradeConfig.formatMoney(-5));
        assertEquals("1.000.000,00", OpenTradeConfig.formatMoney(100_000_000));

        assertEquals("Emerald", OpenTradeConfig.currencyName(1));
        assertEquals("Emeralds", OpenTradeConfig.currencyName(0));
        assertEquals("Emeralds", OpenTradeConfig.currencyName(-1));
        // Counted in cents, only 100 (exactly one unit) is singular; 1 cent and 150 cents are
        // plural.
        assertEquals("Emerald", OpenTradeConfig.currencyNameForCents(100));
        assertEquals("Emeralds", OpenTradeConfig.currencyNameForCents(150));
        assertEquals("Emeralds", OpenTradeConfig.currencyNameForCents(1));
    }
}
