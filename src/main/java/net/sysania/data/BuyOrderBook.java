package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * SavedData singleton that holds all standing buy orders.
 *
 * <p>The {@code V} field records the save format version. Saves older than
 * version 2 store unscaled prices; on load their unit prices are multiplied
 * by {@link #CENTS_PER_UNIT} and the data is marked dirty so it is rewritten.
 */
public class BuyOrderBook extends SavedData {

    /**
     * Bump this and extend the migration in CODEC whenever the stored price scale or layout
     * changes.
     */
    private static final int VERSION = 2;
    /** Price multiplier applied when reading a save older than {@link #VERSION}. */
    private static final int CENTS_PER_UNIT = 100;

    /**
     * Encoding always writes the current VERSION, while decoding defaults a missing "V" to 1, so
     * saves without the field are treated as pre-scaling.
     */
    public static final Codec<BuyOrderBook> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("V", 1).forGetter(s -> VERSION),
            BuyOrder.CODEC.listOf().fieldOf("Orders").forGetter(s -> new ArrayList<>(s.orders.values()))
    ).apply(i, (v, list) -> {
        BuyOrderBook b = new BuyOrderBook();
        // migrate older versions
        int mult = v < VERSION ? CENTS_PER_UNIT : 1;
        for (BuyOrder o : list) {
            BuyOrder migrated = mult == 1 ? o : new BuyOrder(
                    o.id(), o.buyer(), o.itemKey(), o.sample(),
                    o.unitPrice() * mult, o.qtyRemaining(),
                    o.destChest(), o.createdTick());
            b.orders.put(migrated.id(), migrated);
        }
        // Marking dirty forces the migrated prices to be written back with the new version, so the
        // multiplier is applied only once.
        if (v < VERSION) b.setDirty();
        return b;
    }));

    public static final SavedDataType<BuyOrderBook> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("opentrade", "buy_orders"),
            BuyOrderBook::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    /**
     * LinkedHashMap keeps insertion order, which all(), forItem() and forBuyer() preserve.
     */
    private final Map<UUID, BuyOrder> orders = new LinkedHashMap<>();

    /**
     * Stored in the overworld's data storage, so every dimension shares one order book.
     */
    public static BuyOrderBook get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void put(BuyOrder o) {
        orders.put(o.id(), o);
        setDirty();
    }

    public BuyOrder get(UUID id) {
        return orders.get(id);
    }

    /**
     * Only marks dirty when something was actually removed; unknown ids are a no-op.
     */
    public void remove(UUID id) {
        if (orders.remove(id) != null) setDirty();
    }

    /**
     * Returns a copy, so callers may modify the list without affecting the book.
     */
    public List<BuyOrder> all() {
        return new ArrayList<>(orders.values());
    }

    /** {@code true} if any open buy order has {@code chestPos} as its destination. */
    public boolean hasOrderTiedTo(GlobalPos chestPos) {
        for (BuyOrder o : orders.values()) {
            // Orders with no quantity left do not tie up their chest even though they are still
            // stored.
            if (o.qtyRemaining() > 0 && o.destChest().equals(chestPos)) return true;
        }
        return false;
    }

    public List<BuyOrder> forItem(String itemKey) {
        List<BuyOrder> out = new ArrayList<>();
        for (BuyOrder o : orders.values()) if (o.itemKey().equals(itemKey)) out.add(o);
        return out;
    }

    public List<BuyOrder> forBuyer(UUID buyer) {
        List<BuyOrder> out = new ArrayList<>();
        for (BuyOrder o : orders.values()) if (o.buyer().equals(buyer)) out.add(o);
        return out;
    }

    /** Orders for {@code itemKey}, highest price first, older first on ties. */
    public List<BuyOrder> forItemHighestFirst(String itemKey) {
        List<BuyOrder> list = forItem(itemKey);
        // Example: prices 5, 9 and 9 sorted give 9 (older tick), then 9 (newer), then 5.
        list.sort(Comparator.comparingInt(BuyOrder::unitPrice).reversed()
                .thenComparingLong(BuyOrder::createdTick));
        return list;
    }
}
