/*
 * Holds pending delivery entries together with the game time at which they arrived, so countdowns
 * can keep advancing between syncs without new data. findFor locates the entry bound to one chest
 * slot.
 */
package net.sysania.client;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.sysania.net.PendingDeliverySyncPayload;

import org.jetbrains.annotations.Nullable;

/** Client-side cache of pending deliveries. */
public final class PendingCache {
    private static List<PendingDeliverySyncPayload.Entry> entries = Collections.emptyList();

    /** Game time when entries was last received — used to interpolate the countdown. */
    private static long syncGameTime = 0L;

    public static List<PendingDeliverySyncPayload.Entry> entries() { return entries; }

    public static void set(List<PendingDeliverySyncPayload.Entry> e) {
        entries = e;
        ClientLevel lvl = Minecraft.getInstance().level;
        // With no level loaded, the base time is stored as 0.
        syncGameTime = lvl == null ? 0L : lvl.getGameTime();
    }

    /** Returns ticks remaining extrapolated from the last sync. */
    public static long effectiveTicksLeft(PendingDeliverySyncPayload.Entry e) {
        ClientLevel lvl = Minecraft.getInstance().level;
        // Ticks elapsed since the last sync are taken off the synced count. For example, 200 ticks
        // left at sync time 1000 gives 50 at time 1150, and 0 at time 1300 once clamped. Without a
        // level, nothing is subtracted.
        long delta = lvl == null ? 0L : lvl.getGameTime() - syncGameTime;
        return Math.max(0L, e.ticksLeft() - delta);
    }

    @Nullable
    public static PendingDeliverySyncPayload.Entry findFor(BlockPos chestPos, int slot) {
        if (chestPos == null) return null;
        for (PendingDeliverySyncPayload.Entry e : entries) {
            if (e.destSlot() == slot && chestPos.equals(e.destChestPos())) return e;
        }
        return null;
    }
}
