/*
 * Persists, in the overworld's saved-data storage, one snapshot per chest position holding its
 * owner and the slots it offers, each with a stack and a unit price. put replaces or drops a
 * position's snapshot and marks the data dirty only when the owner or slots actually changed, so
 * unchanged rescans cause no save. The codec writes the map's values as a list and rebuilds the
 * map keyed by each snapshot's own position on load. get(server) returns the shared instance,
 * creating an empty one when none is stored.
 */
package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class MarketIndex extends SavedData {
    public record SlotSnapshot(int slot, ItemStack stack, int unitPrice) {
        public static final Codec<SlotSnapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("Slot").forGetter(SlotSnapshot::slot),
                ItemStack.CODEC.fieldOf("Stack").forGetter(SlotSnapshot::stack),
                Codec.INT.fieldOf("UnitPrice").forGetter(SlotSnapshot::unitPrice)
        ).apply(i, SlotSnapshot::new));

        // Stacks have no equals of their own, so snapshots compare them by item, components and count.
        @Override
        public boolean equals(Object o) {
            return o instanceof SlotSnapshot s && slot == s.slot && unitPrice == s.unitPrice && ItemStack.matches(stack, s.stack);
        }

        /**
         * The hash leaves out the stack so it stays consistent with equals, where matching but
         * distinct stack objects compare equal; snapshots differing only in stack just share a
         * bucket.
         */
        @Override
        public int hashCode() { return 31 * slot + unitPrice; }
    }

    /**
     * Encodes a position as its dimension key under "Dim" and block coordinates under "Pos".
     */
    private static final Codec<GlobalPos> GLOBAL_POS_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("Dim").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("Pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::of));

    public record ChestSnapshot(GlobalPos pos, UUID owner, List<SlotSnapshot> slots) {
        public static final Codec<ChestSnapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                GLOBAL_POS_CODEC.fieldOf("Pos").forGetter(ChestSnapshot::pos),
                UUIDUtil.CODEC.fieldOf("Owner").forGetter(ChestSnapshot::owner),
                Codec.list(SlotSnapshot.CODEC).fieldOf("Slots").forGetter(ChestSnapshot::slots)
        ).apply(i, ChestSnapshot::new));
    }

    /**
     * Map keys are not written; on load each snapshot is put under its own position, so if a list
     * held two snapshots for one position the later one wins.
     */
    public static final Codec<MarketIndex> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(ChestSnapshot.CODEC).fieldOf("Chests")
                    .forGetter(idx -> new ArrayList<>(idx.chests.values()))
    ).apply(instance, list -> {
        MarketIndex idx = new MarketIndex();
        for (var c : list) idx.chests.put(c.pos(), c);
        return idx;
    }));

    public static final SavedDataType<MarketIndex> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("opentrade", "market_index"),
            MarketIndex::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    /**
     * Each snapshot's pos equals its key, since put and the codec both key by the same value.
     */
    private final Map<GlobalPos, ChestSnapshot> chests = new HashMap<>();

    public static MarketIndex get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns the map's live values view rather than a copy, in unspecified HashMap order.
     */
    public Collection<ChestSnapshot> all() { return chests.values(); }

    /**
     * Returns null when the position is not indexed.
     */
    public ChestSnapshot get(GlobalPos pos) { return chests.get(pos); }

    public void put(GlobalPos pos, UUID owner, List<SlotSnapshot> slots) {
        // An ownerless or empty chest is dropped from the index
        if (owner == null || slots.isEmpty()) {
            if (chests.remove(pos) != null) setDirty();
            return;
        }
        // Stores an immutable copy so later changes to the caller's list cannot alter the stored
        // snapshot.
        var prev = chests.put(pos, new ChestSnapshot(pos, owner, List.copyOf(slots)));
        // Slot lists compare element by element in order using SlotSnapshot.equals, so re-putting
        // the same contents built from new stack objects does not mark dirty, while reordered
        // slots do.
        if (prev == null || !prev.slots().equals(slots) || !owner.equals(prev.owner())) setDirty();
    }

    public void remove(GlobalPos pos) { if (chests.remove(pos) != null) setDirty(); }
}
