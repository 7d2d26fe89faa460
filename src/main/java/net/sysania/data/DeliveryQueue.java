package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.sysania.OpenTradeConfig;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.net.OpenTradeNet;

/**
 * SavedData that owns all in-flight purchases and delivers them once their
 * arrival tick is reached.
 */
public class DeliveryQueue extends SavedData {

    /** Delivery ticks per block of distance. */
    public static final long TICKS_PER_BLOCK = 12;

    /**
     * Pending deliveries are stored in list order, and tickAll processes them in that order.
     */
    public static final Codec<DeliveryQueue> CODEC = RecordCodecBuilder.create(i -> i.group(
            PendingDelivery.CODEC.listOf().fieldOf("Pending").forGetter(s -> s.pending)
    ).apply(i, list -> {
        DeliveryQueue q = new DeliveryQueue();
        q.pending.addAll(list);
        return q;
    }));

    /**
     * Stored in the overworld's data storage, so one queue serves all dimensions.
     */
    public static final SavedDataType<DeliveryQueue> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("opentrade", "deliveries"),
            DeliveryQueue::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    private final List<PendingDelivery> pending = new ArrayList<>();

    public static DeliveryQueue get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void enqueue(PendingDelivery d) {
        pending.add(d);
        setDirty();
    }

    /** All in-flight deliveries for {@code buyer}. */
    public List<PendingDelivery> buyerLocks(UUID buyer) {
        List<PendingDelivery> out = new ArrayList<>();
        for (PendingDelivery d : pending) if (d.buyerUuid().equals(buyer)) out.add(d);
        return out;
    }

    /** True if any pending delivery targets this chest position. */
    public boolean hasDeliveryTo(GlobalPos chestPos) {
        for (PendingDelivery d : pending) {
            if (d.destChestPos().equals(chestPos)) return true;
        }
        return false;
    }

    /** Delivery time in ticks for a distance; 0 when disabled, otherwise at least 20. */
    public static long ticksForDistance(double distance) {
        // Both the disabled flag and a non-positive multiplier mean instant delivery.
        if (!OpenTradeConfig.enableDeliveryTime()) return 0;
        double mult = OpenTradeConfig.deliveryTimeMultiplier();
        if (mult <= 0) return 0;
        // Example: 10 blocks x 12 x 1.0 gives 120 ticks; 1 block gives 12, which is raised to the
        // 20-tick floor.
        return Math.max(20L, (long) (distance * TICKS_PER_BLOCK * mult));
    }

    /** Drop arrived goods into the destination chest, or give them to the buyer if they don't fit there. */
    public static void tickAll(MinecraftServer server) {
        DeliveryQueue q = get(server);
        if (q.pending.isEmpty()) return;
        long now = server.overworld().getGameTime();
        Iterator<PendingDelivery> it = q.pending.iterator();
        boolean changed = false;
        while (it.hasNext()) {
            PendingDelivery d = it.next();
            // Deliveries that have not yet arrived are skipped but stay queued.
            if (now < d.arrivalTick()) continue;
            // Works on a copy, so the stored stack is only changed deliberately on the offline
            // path.
            ItemStack stack = d.stack().copy();
            boolean delivered = false;
            ServerLevel destLevel = server.getLevel(d.destChestPos().dimension());
            if (destLevel != null) {
                BlockEntity destBe = destLevel.getBlockEntity(d.destChestPos().pos());
                if (destBe instanceof TradeChestBlockEntity destChest) {
                    // Fill compatible partial stacks first so deliveries consolidate
                    // instead of scattering across the 27-slot buffer.
                    int max = stack.getMaxStackSize();
                    for (int i = 0; i < TradeChestBlockEntity.SIZE && !stack.isEmpty(); i++) {
                        // Listing slots and slots reserved for other deliveries are never used as
                        // a delivery buffer.
                        if (destChest.getListing(i) != null) continue;
                        if (destChest.isReserved(i)) continue;
                        ItemStack here = destChest.getItem(i);
                        if (here.isEmpty() || !ItemStack.isSameItemSameComponents(here, stack)) continue;
                        int free = max - here.getCount();
                        if (free <= 0) continue;
                        int move = Math.min(free, stack.getCount());
                        here.grow(move);
                        destChest.setItem(i, here);
                        stack.shrink(move);
                    }

                    // Place the remainder in the reserved target slot if it is still free.
                    int target = d.destSlot();
                    // The target slot is taken only when it is neither a listing nor occupied; its
                    // reservation is cleared once it has been filled.
                    if (!stack.isEmpty() && target >= 0 && target < TradeChestBlockEntity.SIZE
                            && destChest.getListing(target) == null && destChest.getItem(target).isEmpty()) {
                        int move = Math.min(max, stack.getCount());
                        ItemStack put = stack.copy();
                        put.setCount(move);
                        destChest.setItem(target, put);
                        destChest.setReserved(target, false);
                        stack.shrink(move);
                    } else if (target >= 0 && target < TradeChestBlockEntity.SIZE) {
                        // Target is taken or not needed; release it and let the fallback search place the rest.
                        destChest.setReserved(target, false);
                    }

                    // Spill anything that didn't fit into the next empty slot, repeating until placed.
                    while (!stack.isEmpty()) {
                        int alt = destChest.firstFreeSlotForDelivery();
                        // The loop stops when the chest has no free slot, leaving a remainder for
                        // the fallback below.
                        if (alt < 0) break;
                        int move = Math.min(max, stack.getCount());
                        ItemStack put = stack.copy();
                        put.setCount(move);
                        destChest.setItem(alt, put);
                        stack.shrink(move);
                    }
                    if (stack.isEmpty()) delivered = true;
                }
            }
            if (!delivered) {
                // Destination chest is gone or full. If the buyer is offline,
                // keep the undelivered remainder queued and try again next tick.
                ServerPlayer player = server.getPlayerList().getPlayer(d.buyerUuid());
                if (player == null) {
                    // Only the part that did not reach the chest stays pending.
                    d.stack().setCount(stack.getCount());
                    changed = true;
                    continue;
                }
                Inventory inv = player.getInventory();
                if (!stack.isEmpty() && !inv.add(stack)) {
                    // Items that do not fit in the inventory are dropped at the player's position,
                    // so nothing is lost once the buyer is online.
                    player.drop(stack, false, Prediction.SERVER_ONLY);
                }
            }
            // A delivery is removed after it has been fully placed or handed to an online buyer.
            it.remove();
            changed = true;
            // Push fresh pending state and the destination chest contents to
            // the buyer's client if they are online.
            ServerPlayer buyer = server.getPlayerList().getPlayer(d.buyerUuid());
            if (buyer != null) {
                OpenTradeNet.sendPending(buyer);
                if (destLevel != null
                        && destLevel.getBlockEntity(d.destChestPos().pos())
                        instanceof TradeChestBlockEntity dc) {
                    OpenTradeNet.sendListings(buyer, dc);
                }
            }
        }
        if (changed) q.setDirty();
    }

    /**
     * Same result as buyerLocks: a fresh list that holds the same delivery records, not copies of
     * them.
     */
    public List<PendingDelivery> snapshot(UUID buyer) {
        return buyerLocks(buyer);
    }

    /** Distance between two chest bindings for delivery-time purposes. */
    public static double distanceBetween(GlobalPos a, GlobalPos b) {
        // Chests in different dimensions count as 1000 blocks apart.
        if (!a.dimension().equals(b.dimension())) return 1000.0; // cross-dim penalty
        double dx = a.pos().getX() - b.pos().getX();
        double dy = a.pos().getY() - b.pos().getY();
        double dz = a.pos().getZ() - b.pos().getZ();
        // Straight-line Euclidean distance between the two block positions.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
