/*
 * Holds the latest market result entries in a static list that starts empty; set keeps the given
 * list itself without copying it.
 */
package net.sysania.client;

import java.util.Collections;
import java.util.List;

import net.sysania.net.MarketResultsPayload;

public final class MarketCache {
    private static List<MarketResultsPayload.Entry> entries = Collections.emptyList();

    public static List<MarketResultsPayload.Entry> entries() { return entries; }

    public static void set(List<MarketResultsPayload.Entry> e) { entries = e; }
}
