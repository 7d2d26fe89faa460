package net.sysania.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Totals each claim owner's wealth (wallet plus priced container contents in claimed chunks)
 * and writes it to {@code opentrade/wealth.txt} in the world folder, one
 * {@code <name> <uuid> <wealth>} line per owner, replacing the contents.
 * Scans at most once per hour while players are online, and once when the server becomes empty.
 */
public final class WealthTracker {
    private WealthTracker() {
    }

    // How often a scan job may start (real time).
    private static final long HOUR_MS = 3_600_000L;
    // Ticks between schedule checks while players are online.
    private static final int IDLE_CHECK_INTERVAL = 200;
    // How many chunks to load and scan per tick, spread out to reduce game lag.
    private static final int CHUNKS_PER_TICK = 1;

    private static final String FILE_NAME = "wealth.txt";

    // Wall-clock time the last scan started; 0 before the first one.
    private static long lastUpdateMs = 0;
    // Ticks since the last schedule check.
    private static int idleTickCounter = 0;
    private static ScanJob job = null;
    // Set once a scan was attempted while the server is empty.
    private static boolean idleScanDone = false;

    // cached wealth, to avoid writing to a file when there's no change
    private static final Map<UUID, Long> lastWritten = new HashMap<>();
    // UUID → nickname, collected from online players, used for the file when they are offline
    private static final Map<UUID, String> nameCache = new HashMap<>();

    /**
     * Server tick: either works on a scanning job piece by piece, or checks whether a new scan is due.
     * Scans only run when the claims integration is available.
     */
    public static void onServerTick(MinecraftServer server) {
        if (job != null) {
            try {
                // A running job takes every tick until it is done, and no schedule check happens
                // meanwhile.
                if (job.tick()) { // write the results once the job is done
                    finish(server, job);
                    job = null;
                }
            } catch (RuntimeException e) {
                System.out.println("[OpenTrade] Wealth scan failed: " + e);
                // The failed job is dropped without writing; lastUpdateMs was set when it started,
                // so the next online try waits out the hour.
                job = null;
            }
            return;
        }

        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        if (!online.isEmpty()) {
            // Cache nicknames
            for (ServerPlayer sp : online) nameCache.put(sp.getUUID(), sp.getScoreboardName());
            idleScanDone = false;
            // The hourly check runs only every 200 ticks while players are online.
            if (++idleTickCounter < IDLE_CHECK_INTERVAL) return;
            idleTickCounter = 0;

            long now = System.currentTimeMillis();
            if (lastUpdateMs != 0 && now - lastUpdateMs < HOUR_MS) return;

            ScanJob fresh = ScanJob.start(server);
            // lastUpdateMs is left alone here, so a server without claims tries again at the next
            // check.
            if (fresh == null) return; // no claims integration or no claim owners
            lastUpdateMs = now;
            job = fresh;

        } else {
            // Server is empty — do one scan, then stay idle.
            if (idleScanDone) return;
            ScanJob fresh = ScanJob.start(server);
            // This is set even when start returns null, so an empty server tries only once until a
            // player joins.
            idleScanDone = true;
            if (fresh == null) return; // no claims integration or no claim owners
            lastUpdateMs = System.currentTimeMillis();
            job = fresh;
        }
    }

    private static void finish(MinecraftServer server, ScanJob done) {
        WalletState wallets = WalletState.get(server);
        Map<UUID, Long> current = new LinkedHashMap<>();
        for (UUID id : done.players) {
            long chestWealth = done.chestTotals.getOrDefault(id, 0L);
            // Every claim owner gets a line, even with no containers, holding at least their
            // wallet balance.
            current.put(id, wallets.balance(id) + chestWealth);
        }

        // The file is rewritten only when some total changed; the map compare ignores order.
        if (current.equals(lastWritten)) return;

        try {
            writeFile(server, current);
            lastWritten.clear();
            lastWritten.putAll(current);
        } catch (IOException e) {
            System.out.println("[OpenTrade] Failed to write wealth file: " + e);
        }
    }

    private static void writeFile(MinecraftServer server, Map<UUID, Long> snapshot) throws IOException {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("opentrade");
        Files.createDirectories(dir);
        Path file = dir.resolve(FILE_NAME);

        List<Map.Entry<UUID, Long>> sorted = new ArrayList<>(snapshot.entrySet());
        // Highest wealth first; equal values keep claim-owner order, since the sort is stable.
        sorted.sort(Comparator.comparingLong(Map.Entry<UUID, Long>::getValue).reversed());

        StringBuilder b = new StringBuilder(64 + sorted.size() * 64);
        b.append("# Open Trade — Wealth Snapshot\n");
        b.append("# Updated: ").append(DateTimeFormatter.ISO_INSTANT.format(Instant.now())).append('\n');
        b.append("# Format: <name> <uuid> <wealth>\n");
        b.append('\n');
        for (Map.Entry<UUID, Long> e : sorted) {
            // Owners never seen online since the server started are listed by UUID in place of a
            // name.
            String name = nameCache.getOrDefault(e.getKey(), e.getKey().toString());
            // Values in the file are written in emeralds (cents → /100).
            b.append(name).append(' ')
                    .append(e.getKey()).append(' ')
                    .append(e.getValue() / 100).append('\n');
        }
        Files.writeString(file, b.toString(), StandardCharsets.UTF_8);
    }

    /**
     * One claimed chunk to scan for one owner.
     */
    private record Task(UUID playerId, ServerLevel level, int cx, int cz) {
    }

    /**
     * A piece-by-piece scan of all claimed chunks, totalling container value per owner.
     * The queue holds one {@link Task} (owner, level, cx, cz) per claimed chunk.
     */
    private static final class ScanJob {
        final List<UUID> players;
        final Map<UUID, Long> chestTotals = new HashMap<>();
        final Deque<Task> queue;
        final TradeHistory history;

        private ScanJob(List<UUID> players, Deque<Task> queue, TradeHistory history) {
            this.players = players;
            this.queue = queue;
            this.history = history;
        }

        // Returns null when the claims integration is unavailable or there are no claim owners.
        static ScanJob start(MinecraftServer server) {
            if (!ClaimsBridge.isAvailable()) return null;
            Set<UUID> ownerSet = ClaimsBridge.allClaimOwners(server)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (ownerSet.isEmpty()) return null;

            List<UUID> players = new ArrayList<>(ownerSet);
            Deque<Task> queue = new ArrayDeque<>();

            for (UUID id : players) {
                for (ServerLevel level : server.getAllLevels()) {
                    Identifier dim = level.dimension().identifier();
                    ClaimsBridge.claimedChunks(server, id, dim)
                            .forEach(cp -> queue.add(new Task(id, level, cp.x(), cp.z())));
                }
            }
            return new ScanJob(players, queue, TradeHistory.get(server));
        }

        /**
         * Processes up to {@link WealthTracker#CHUNKS_PER_TICK} chunks. Returns {@code true} once
         * the queue is empty and the scan is finished.
         */
        boolean tick() {
            // Each tick loads at most CHUNKS_PER_TICK chunks, so a large claim set spreads over
            // many ticks.
            for (int i = 0; i < CHUNKS_PER_TICK && !queue.isEmpty(); i++) {
                Task t = queue.poll();
                long add = scanChunk(t);
                if (add > 0) chestTotals.merge(t.playerId(), add, (a, b) -> {
                    long s = a + b;
                    return s < 0 ? Long.MAX_VALUE : s; // overflow clamps to the maximum
                });
            }
            return queue.isEmpty();
        }

        private long scanChunk(Task t) {
            ServerChunkCache cache = t.level().getChunkSource();
            // Loads the chunk to full status if it isn't loaded yet.
            ChunkAccess access = cache.getChunk(t.cx(), t.cz(), ChunkStatus.FULL, true);
            if (!(access instanceof LevelChunk chunk)) return 0L;

            Map<?, BlockEntity> bes = chunk.getBlockEntities();
            if (bes.isEmpty()) return 0L;

            long sum = 0L;
            for (BlockEntity be : bes.values()) {
                if (!(be instanceof Container c)) continue;
                sum += valueOfContainer(c, history);
                if (sum < 0) return Long.MAX_VALUE; // overflow clamps to the maximum
            }
            return sum;
        }
    }

    /**
     * Value of container contents: each stack's latest trade price times its count; stacks
     * without a recorded trade count as nothing.
     */
    private static long valueOfContainer(Container container, TradeHistory history) {
        long sum = 0L;
        int slots = container.getContainerSize();
        for (int i = 0; i < slots; i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) continue;
            // Uses the plain registry id, so a variant with its own trade key is valued at its
            // base item's last price.
            String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            TradePoint last = history.lastSale(key);
            if (last != null) sum += (long) last.unitPrice() * stack.getCount();
        }
        return sum;
    }
}
