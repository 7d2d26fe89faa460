package net.sysania.client;

import java.util.Locale;

import net.sysania.OpenTradeConfig;

/** Stores the latest wallet balance received from the server. */
public final class WalletCache {
    private static long balance = 0L;

    public static long balance() { return balance; }

    public static void set(long bal) { balance = bal; }

    /** Formats wallet units as German 1.000-grouped numbers. */
    public static String formatThousands(long n) {
        // The GERMAN locale groups with dots, so 1234567 becomes "1.234.567".
        return String.format(Locale.GERMAN, "%,d", n);
    }

    /**
     * Argument is in cents; formatting is delegated to the config.
     */
    public static String formatMoney(long cents) {
        return OpenTradeConfig.formatMoney(cents);
    }
}
