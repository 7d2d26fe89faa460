/*
 * Holds the latest buy order entries in one static list; set replaces it with a copy of the given
 * list, and entries returns that list itself.
 */
package net.sysania.client;

import java.util.ArrayList;
import java.util.List;

import net.sysania.net.BuyOrdersSyncPayload;

/** Client-side cache of MY active buy orders. */
public final class BuyOrdersCache {
    private static List<BuyOrdersSyncPayload.Entry> entries = new ArrayList<>();

    private BuyOrdersCache() {
    }

    public static void set(List<BuyOrdersSyncPayload.Entry> e) {
        entries = new ArrayList<>(e);
    }

    public static List<BuyOrdersSyncPayload.Entry> entries() { return entries; }
}
