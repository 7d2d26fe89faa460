/*
 * Holds the entity id, title and trade entries from the last trade payload. set replaces all
 * three, and clear restores the start values.
 */
package net.sysania.client;

import java.util.Collections;
import java.util.List;

import net.sysania.net.VillagerTradesSyncPayload;

/** Client-side cache for the trade browser. */
public final class VillagerTradeCache {
    /**
     * -1 marks that no payload is held, either before set or after clear.
     */
    private static int entityId = -1;
    private static String title = "";
    private static List<VillagerTradesSyncPayload.Entry> entries = Collections.emptyList();

    private VillagerTradeCache() {}

    public static int entityId() { return entityId; }
    public static String title() { return title; }
    public static List<VillagerTradesSyncPayload.Entry> entries() { return entries; }

    public static void set(VillagerTradesSyncPayload payload) {
        entityId = payload.entityId();
        // A null title is stored as empty, so readers never get null.
        title = payload.title() == null ? "" : payload.title();
        entries = payload.entries();
    }

    public static void clear() {
        entityId = -1;
        title = "";
        entries = Collections.emptyList();
    }
}
