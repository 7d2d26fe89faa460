/*
 * Holds the item key and unique-stack entries from the last payload. set replaces both together,
 * so they always come from the same payload; before the first set, the key is empty and the list
 * is empty.
 */
package net.sysania.client;

import java.util.Collections;
import java.util.List;

import net.sysania.net.ItemUniqueStacksPayload;

/** Stores the most recently received unique-stack entries for an item. */
public final class UniqueStacksCache {

    private static String itemKey = "";
    private static List<ItemUniqueStacksPayload.Entry> entries = Collections.emptyList();

    private UniqueStacksCache() {}

    public static String itemKey() { return itemKey; }
    public static List<ItemUniqueStacksPayload.Entry> entries() { return entries; }

    public static void set(ItemUniqueStacksPayload p) {
        itemKey = p.itemKey();
        entries = p.entries();
    }
}
