/*
 * Stores, per string key, a current price in cents and the baseline it was first seeded with, plus
 * the last day prices drifted, in overworld saved data. getOrCreate seeds both maps on first use,
 * set and adjust change only the current price and never go below zero, and driftTowardEstimated
 * moves each price toward an estimate from the caller by one cent per elapsed day.
 */
package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class VillagerPriceBook extends SavedData {
    /**
     * Baselines and LastDriftDay are optional, so data without them loads with empty baselines and
     * the not-yet-drifted marker.
     */
    public static final Codec<VillagerPriceBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("Prices")
                    .forGetter(b -> b.prices),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("Baselines", java.util.Map.of())
                    .forGetter(b -> b.baselines),
            Codec.INT.optionalFieldOf("LastDriftDay", Integer.MIN_VALUE)
                    .forGetter(b -> b.lastDriftDay)
    ).apply(i, (prices, baselines, day) -> {
        VillagerPriceBook b = new VillagerPriceBook();
        b.prices.putAll(prices);
        b.baselines.putAll(baselines);
        b.lastDriftDay = day;
        return b;
    }));

    public static final SavedDataType<VillagerPriceBook> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("opentrade", "villager_prices"),
            VillagerPriceBook::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    public static final int MIN_CENTS = 1;

    private final java.util.Map<String, Integer> prices = new java.util.HashMap<>();
    private final java.util.Map<String, Integer> baselines = new java.util.HashMap<>();
    /**
     * Integer.MIN_VALUE means drift has never run.
     */
    private int lastDriftDay = Integer.MIN_VALUE;

    public static VillagerPriceBook get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public int getOrCreate(String key, int seedCents) {
        int seeded = clamp(seedCents);
        // A baseline is written once per key and never replaced, even when a price already exists,
        // as for data loaded without baselines.
        if (!baselines.containsKey(key)) {
            baselines.put(key, seeded);
            setDirty();
        }
        Integer existing = prices.get(key);
        if (existing != null) return existing;
        prices.put(key, seeded);
        setDirty();
        return seeded;
    }

    public int baseline(String key) {
        Integer b = baselines.get(key);
        // Returns 0 for keys that were never seeded.
        return b == null ? 0 : b;
    }

    public int raw(String key, int fallback) {
        Integer existing = prices.get(key);
        // Neither creates an entry nor marks the data dirty.
        return existing != null ? existing : clamp(fallback);
    }

    public void set(String key, int cents) {
        prices.put(key, clamp(cents));
        setDirty();
    }

    public void adjust(String key, int delta, int seedCents) {
        // Seeds the key first if needed; for example a current 50 with delta -80 gives 0 through
        // clamp.
        int cur = getOrCreate(key, seedCents);
        set(key, cur + delta);
    }

    // Moves each price one cent per elapsed day toward its estimate, capped at 365 days
    public void driftTowardEstimated(net.minecraft.server.MinecraftServer server, java.util.function.ToIntFunction<String> estimatedForKey) {
        int today = currentDay(server);
        // The first call only records today, so prices do not catch up from day zero.
        if (lastDriftDay == Integer.MIN_VALUE) { lastDriftDay = today; setDirty(); return; }
        int steps = today - lastDriftDay;
        if (steps <= 0) return;
        if (steps > 365) steps = 365;
        boolean changed = false;
        for (java.util.Map.Entry<String, Integer> e : prices.entrySet()) {
            int estimated = estimatedForKey.applyAsInt(e.getKey());
            if (estimated <= 0) continue;
            int price = e.getValue();
            // For example, price 120, estimate 118 and 5 steps give 119, then 118, then the loop
            // stops.
            for (int i = 0; i < steps; i++) {
                if (price > estimated) { price = price - 1; }
                else if (price < estimated) { price = price + 1; }
                else break;
            }
            price = clamp(price);
            if (price != e.getValue()) { e.setValue(price); changed = true; }
        }
        lastDriftDay = today;
        // steps is positive here, so the data is always marked dirty, which also saves the new
        // lastDriftDay.
        if (changed || steps > 0) setDirty();
    }

    public static int currentDay(net.minecraft.server.MinecraftServer server) {
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        // Uses the overworld day timeline's period count when registered, otherwise game time
        // divided by 24000 ticks per day.
        return overworld.registryAccess()
                .get(net.minecraft.world.timeline.Timelines.OVERWORLD_DAY)
                .map(h -> h.value().getPeriodCount(overworld.clockManager()))
                .orElseGet(() -> (int) (overworld.getGameTime() / 24000L));
    }

    private static int clamp(int cents) {
        // Bounds only from below: negative values become 0 and there is no upper limit.
        return Math.max(0, cents);
    }
}
