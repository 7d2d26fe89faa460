/*
 * Keeps the data of one item-detail payload in static fields that the client reads through plain
 * getters. set overwrites every field from a single payload, so the fields never mix values from
 * two payloads, and clear puts them all back to their start values.
 */
package net.sysania.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.sysania.net.ItemDetailPayload;

/** Client-side cache for the dedicated item-detail screen. */
public final class ItemDetailCache {
    private static String itemKey = "";
    private static ItemStack icon = ItemStack.EMPTY;
    private static List<ItemDetailPayload.Level> sells = Collections.emptyList();
    private static List<ItemDetailPayload.Level> buys = Collections.emptyList();
    /**
     * -1 in lastSalePrice and timeframeDays is the value held before the first set and after
     * clear.
     */
    private static int lastSalePrice = -1;
    private static int timeframeDays = -1;
    private static List<ItemDetailPayload.HistoryPoint> history = Collections.emptyList();
    private static List<ItemDetailPayload.HistoryPoint> recentTrades = Collections.emptyList();

    public static String itemKey() { return itemKey; }
    public static ItemStack icon() { return icon; }
    public static List<ItemDetailPayload.Level> sells() { return sells; }
    public static List<ItemDetailPayload.Level> buys() { return buys; }
    public static int lastSalePrice() { return lastSalePrice; }
    public static int timeframeDays() { return timeframeDays; }
    public static List<ItemDetailPayload.HistoryPoint> history() { return history; }
    public static List<ItemDetailPayload.HistoryPoint> recentTrades() { return recentTrades; }

    /**
     * The payload's lists and icon stack are stored as given, without copying them here.
     */
    public static void set(ItemDetailPayload p) {
        itemKey = p.itemKey();
        icon = p.icon();
        sells = p.sells();
        buys = p.buys();
        lastSalePrice = p.lastSalePrice();
        timeframeDays = p.timeframeDays();
        history = p.history();
        recentTrades = p.recentTrades();
    }

    /**
     * Restores the same values the fields start with, so a cleared cache reads exactly like one
     * that was never set.
     */
    public static void clear() {
        itemKey = "";
        icon = ItemStack.EMPTY;
        sells = Collections.emptyList();
        buys = Collections.emptyList();
        lastSalePrice = -1;
        timeframeDays = -1;
        history = Collections.emptyList();
        recentTrades = Collections.emptyList();
    }
}
