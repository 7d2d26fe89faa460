/*
 * Holds the latest listing entries and answers questions about them per slot. Each lookup scans
 * the list in order and returns a field of the first entry whose slot matches. When no entry
 * matches it returns a fixed default: -1 for the unit price, false, an empty Optional, an empty
 * stack, or 0.
 */
package net.sysania.client;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.sysania.net.ListingsSyncPayload;

/** Client-side cache of listing data. */
public final class ListingCache {
    private static List<ListingsSyncPayload.Entry> entries = Collections.emptyList();

    public static List<ListingsSyncPayload.Entry> entries() { return entries; }

    /**
     * With duplicate slots only the first matching entry counts; -1 marks a slot that has no entry
     * at all.
     */
    public static int unitPriceFor(int slot) {
        for (ListingsSyncPayload.Entry e : entries) {
            if (e.slot() == slot) return e.unitPrice();
        }
        return -1;
    }

    public static boolean isReserved(int slot) {
        for (ListingsSyncPayload.Entry e : entries) {
            if (e.slot() == slot) return e.reserved();
        }
        return false;
    }

    public static Optional<UUID> buyOrderFor(int slot) {
        for (ListingsSyncPayload.Entry e : entries) {
            if (e.slot() == slot) return e.buyOrderId();
        }
        return Optional.empty();
    }

    public static ItemStack buyOrderSample(int slot) {
        for (ListingsSyncPayload.Entry e : entries) {
            if (e.slot() == slot) return e.buyOrderSample();
        }
        return ItemStack.EMPTY;
    }

    public static int buyOrderQty(int slot) {
        for (ListingsSyncPayload.Entry e : entries) {
            if (e.slot() == slot) return e.buyOrderQty();
        }
        return 0;
    }

    public static int buyOrderUnitPrice(int slot) {
        for (ListingsSyncPayload.Entry e : entries) {
            if (e.slot() == slot) return e.buyOrderUnitPrice();
        }
        return 0;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up in every
     * lookup.
     */
    public static void set(List<ListingsSyncPayload.Entry> e) { entries = e; }
}
