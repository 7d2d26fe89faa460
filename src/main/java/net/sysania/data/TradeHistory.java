/*
 * Keeps per-item-key lists of completed trades in overworld saved data, capped at 4096 points per
 * key with the oldest dropped first. Each record call also rewrites a JSON file for that key under
 * the world folder's opentrade/trade directory. The codec writes a version field; data stored with
 * a lower version, or with no V field, which reads as 1, has unit prices multiplied by 100 on load
 * and is marked dirty so it is saved in the new scale. snapshot copies a key's list, pointsSince
 * filters it by time and lastSale returns its newest entry.
 */
package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

public class TradeHistory extends SavedData {
    private static final int MAX_POINTS_PER_ITEM = 4096;
    private static final int VERSION = 2;

    /**
     * The current VERSION is always written, whatever version was read.
     */
    public static final Codec<TradeHistory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("V", 1).forGetter(h -> VERSION),
            Codec.unboundedMap(Codec.STRING, TradePoint.CODEC.listOf()).fieldOf("History")
                    .forGetter(h -> h.history)
    ).apply(instance, (v, map) -> {
        TradeHistory s = new TradeHistory();
        // Saves older than version 2 have their prices scaled by 100 and are rewritten
        final int mult = v < VERSION ? 100 : 1;
        map.forEach((k, list) -> {
            java.util.ArrayList<TradePoint> copy = new java.util.ArrayList<>(list.size());
            for (TradePoint p : list) {
                copy.add(mult == 1 ? p : new TradePoint(p.timestampMs(), p.unitPrice() * mult, p.qty()));
            }
            s.history.put(k, copy);
        });
        // Marking dirty makes the next save write the converted prices with V set to 2.
        if (v < VERSION) s.setDirty();
        return s;
    }));

    public static final SavedDataType<TradeHistory> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("opentrade", "trade_history"),
            TradeHistory::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    private final java.util.Map<String, java.util.List<TradePoint>> history = new java.util.HashMap<>();

    public static TradeHistory get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public synchronized void record(MinecraftServer server, String itemKey, int unitPrice, int qty) {
        // Non-positive quantities or prices are dropped without recording anything.
        if (qty <= 0 || unitPrice <= 0) return;
        TradePoint p = new TradePoint(System.currentTimeMillis(), unitPrice, qty);
        java.util.List<TradePoint> list = history.computeIfAbsent(itemKey, k -> new java.util.ArrayList<>());
        list.add(p);
        while (list.size() > MAX_POINTS_PER_ITEM) list.remove(0);
        setDirty();
        // A failed export is ignored; the in-memory point and the dirty mark stay in place.
        try {
            exportJson(server, itemKey, list);
        } catch (IOException ignored) {}
    }

    public java.util.List<TradePoint> snapshot(String itemKey) {
        java.util.List<TradePoint> list = history.get(itemKey);
        // Returns an immutable empty list for unknown keys, otherwise a copy the caller may
        // change.
        if (list == null) return java.util.List.of();
        return new java.util.ArrayList<>(list);
    }

    public java.util.List<TradePoint> pointsSince(String itemKey, long sinceMillis) {
        java.util.List<TradePoint> all = history.get(itemKey);
        if (all == null) return java.util.List.of();
        java.util.List<TradePoint> out = new java.util.ArrayList<>();
        // The bound is inclusive and compares against System.currentTimeMillis timestamps set in
        // record.
        for (TradePoint p : all) if (p.timestampMs() >= sinceMillis) out.add(p);
        return out;
    }

    public TradePoint lastSale(String itemKey) {
        java.util.List<TradePoint> list = history.get(itemKey);
        if (list == null || list.isEmpty()) return null;
        // The last element is the most recently recorded point.
        return list.get(list.size() - 1);
    }

    /**
     * Keeps lowercase letters, digits, underscore, hyphen and dot and turns every other character
     * into '_', so "minecraft:oak_log" becomes "minecraft_oak_log"; keys differing only in
     * replaced characters share a file.
     */
    private static String sanitize(String itemKey) {
        StringBuilder b = new StringBuilder(itemKey.length());
        for (int i = 0; i < itemKey.length(); i++) {
            char c = itemKey.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                b.append(c);
            } else {
                b.append('_');
            }
        }
        return b.toString();
    }

    private static void exportJson(MinecraftServer server, String itemKey, java.util.List<TradePoint> list) throws IOException {
        java.nio.file.Path dir = server.getWorldPath(LevelResource.ROOT).resolve("opentrade").resolve("trade");
        Files.createDirectories(dir);
        Path file = dir.resolve(sanitize(itemKey) + ".json");
        StringBuilder b = new StringBuilder(64 + list.size() * 48);
        // The key is written with double quotes backslash-escaped; other characters are written as
        // they are.
        b.append("{\n  \"itemKey\": \"").append(itemKey.replace("\"", "\\\"")).append("\",\n");
        b.append("  \"trades\": [\n");
        for (int i = 0; i < list.size(); i++) {
            TradePoint p = list.get(i);
            b.append("    {\"t\": ").append(p.timestampMs())
             .append(", \"price\": ").append(p.unitPrice())
             .append(", \"qty\": ").append(p.qty()).append('}');
            if (i + 1 < list.size()) b.append(',');
            b.append('\n');
        }
        b.append("  ]\n}\n");
        // Replaces the whole file each time with the full current list for the key.
        Files.writeString(file, b.toString(), StandardCharsets.UTF_8);
    }
}
