/*
 * Spreads spoilage conversion over server ticks: requestFullSweep queues every indexed chest
 * position, and onServerTick takes one per tick, loads its block entity and converts spoiled items
 * in place. The static queue and set are shared across calls, the set keeping a position from
 * being queued twice while it waits.
 */
package net.sysania.data;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.net.OpenTradeNet;

public final class SpoilageSweeper {
    private static final Deque<GlobalPos> QUEUE = new ArrayDeque<>();
    private static final Set<GlobalPos> ENQUEUED = new HashSet<>();

    private SpoilageSweeper() {}

    public static void requestFullSweep(MinecraftServer server) {
        if (server == null) return;
        MarketIndex idx = MarketIndex.get(server);
        for (MarketIndex.ChestSnapshot s : idx.all()) {
            if (ENQUEUED.add(s.pos())) QUEUE.add(s.pos());
        }
    }

    public static void onServerTick(MinecraftServer server) {
        if (QUEUE.isEmpty()) return;
        // Chests processed per tick
        final int budget = 1;
        for (int i = 0; i < budget && !QUEUE.isEmpty(); i++) {
            GlobalPos gp = QUEUE.poll();
            // Cleared before processing so a later sweep request can queue this position again.
            ENQUEUED.remove(gp);
            TradeChestBlockEntity be = OpenTradeNet.loadChestBE(server, gp);
            // A chest whose block entity cannot be loaded is skipped and not re-queued.
            if (be != null) be.convertSpoiledInPlace();
        }
    }
}
