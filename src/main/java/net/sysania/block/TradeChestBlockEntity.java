package net.sysania.block;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.sysania.data.Listing;
import net.sysania.data.MarketIndex;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trade chest BE: 27 slots plus per-slot listing, reservation and buy order metadata.
 *
 * <p>Every mutation ({@link #setListing}, {@link #clearListing}, {@link #setOwnerUuid},
 * reservation flips, buy order changes) goes through {@link #setChanged()}, which also
 * keeps the {@link MarketIndex} entry for this chest in sync.
 *
 * <p>{@link #startOpen(ContainerUser)} / {@link #stopOpen(ContainerUser)} keep their own
 * opener counter and send the {@code blockEvent(pos, block, 1, count)} signal themselves,
 * playing the chest open/close sound on the 0→1 / 1→0 transitions.
 */
public class TradeChestBlockEntity extends ChestBlockEntity implements WorldlyContainer {
    public static final int SIZE = 27;

    /**
     * Save schema version. Saves older than this get their listing prices
     * migrated on load.
     */
    private static final int VERSION = 2;

    /** Currently loaded trade chest instances. */
    public static final Set<TradeChestBlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    @Nullable private UUID ownerUuid;
    private final Listing[] listings = new Listing[SIZE];
    private final boolean[] reserved = new boolean[SIZE];

    /** Buy order id bound to each slot, and the quantity allocated to it. */
    private final UUID[] buyOrderSlot = new UUID[SIZE];
    private final int[] buyOrderQty = new int[SIZE];

    /** Opener count used for the open/close block events and sounds. */
    private int customOpenCount;

    public TradeChestBlockEntity(BlockPos pos, BlockState state) {
        super(OpenTradeBlocks.TRADE_CHEST_BE, pos, state);
        LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        // Capture state into the index before the block entity goes away.
        syncToMarketIndex();
        super.setRemoved();
        LOADED.remove(this);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        LOADED.add(this);
        // A reloaded chest re-publishes itself in case the index drifted while it was unloaded.
        syncToMarketIndex();
        // Ask the spoilage updater (if present) to rescan this chest's contents.
        requestSpoilageScan();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // All mutations that flip listing state / owner flow through here, so
        // keeping the index in sync at this single choke point covers them all.
        syncToMarketIndex();
    }

    /**
     * Upsert the {@link MarketIndex} entry for this trade chest.
     * No-op when:
     *   - the level is not known yet
     *   - on the client
     *   - the level has no server
     * A chest without an owner is removed from the index. An owned chest with
     * no active listings is still pushed, with an empty slot set.
     */
    private void syncToMarketIndex() {
        Level lvl = this.level;
        if (lvl == null || lvl.isClientSide()) return;
        if (lvl.getServer() == null) return;
        GlobalPos gp = GlobalPos.of(lvl.dimension(), worldPosition);
        // An owner is required to be listed. Clearing the owner drops the chest from the index,
        // even if listings remain.
        if (ownerUuid == null) {
            MarketIndex.get(lvl.getServer()).remove(gp);
            return;
        }
        List<MarketIndex.SlotSnapshot> snaps = new ArrayList<>();
        for (int s = 0; s < SIZE; s++) {
            Listing l = listings[s];
            if (l == null) continue;
            ItemStack stack = getItem(s);
            // A listing with no stock is left out of the snapshot. An owned chest whose listings
            // are all empty is still pushed, with an empty list.
            if (stack.isEmpty()) continue; // listing without stock - skip
            // The stack is copied so the index snapshot is not changed by later edits to the slot.
            snaps.add(new MarketIndex.SlotSnapshot(s, stack.copy(), l.unitPrice()));
        }
        MarketIndex.get(lvl.getServer()).put(gp, ownerUuid, snaps);
    }

    /** Drop this chest from the index. */
    public void removeFromMarketIndex() {
        Level lvl = this.level;
        if (lvl == null || lvl.isClientSide() || lvl.getServer() == null) return;
        MarketIndex.get(lvl.getServer()).remove(GlobalPos.of(lvl.dimension(), worldPosition));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TradeChestBlockEntity be) {
        // Nothing to do per tick.
    }

    /**
     * Schedule this chest with the spoilage updater's
     * {@code CellarContainerUpdater.scheduleUpdate(ServerLevel, BlockPos)}, resolved
     * by reflection so the mod works without it. When the hook is missing, a
     * one-time notice is logged and nothing happens.
     */
    private void requestSpoilageScan() {
        if (!(this.level instanceof ServerLevel sl)) return;
        // All hooks are resolved once at class load, so installing the spoilage mod takes effect
        // only after a restart.
        Method m = SPOILAGE_SCHEDULE_UPDATE;
        if (m == null) {
            // These static flags limit each notice to once per JVM across all chests. They are
            // plain static fields with no synchronization.
            if (!WARNED_NO_SPOILAGE) {
                WARNED_NO_SPOILAGE = true;
                LOG.info("[OpenTrade] Spoilage hook not available (Improved Survival not loaded?) - food won't auto-decay in trade chests.");
            }
            return;
        }
        try {
            m.invoke(null, sl, worldPosition);
            if (!LOGGED_FIRST_SCAN) {
                LOGGED_FIRST_SCAN = true;
                LOG.info("[OpenTrade] First spoilage scan dispatched for trade chest at {}", worldPosition);
            }
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are caught here, so a runtime exception thrown inside the
            // hook itself propagates.
            LOG.warn("[OpenTrade] Spoilage scan invoke failed at {}: {}", worldPosition, e.toString());
        }
    }

    /**
     * Manual in-place spoilage conversion.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Read the world time via {@code Level.getOverworldClockTime()} when
     *       available, otherwise {@code getGameTime()}.</li>
     *   <li>For each non-empty slot: skip unless {@code FoodFreshnessHelper.hasCreatedTime()}
     *       is true.</li>
     *   <li>If {@code getFreshness()} returns &le; 0, replace with
     *       {@code ROTTEN_FLESH} of the same count.</li>
     * </ol>
     * Does nothing when the freshness helper is not available.
     */
    public void convertSpoiledInPlace() {
        if (!(this.level instanceof ServerLevel sl)) return;
        Method has = FRESHNESS_HAS_CREATED_TIME;
        Method get = FRESHNESS_GET;
        Method clock = LEVEL_CLOCK_TIME;
        if (has == null || get == null) return;

        long worldTime;
        try {
            // getOverworldClockTime is resolved by reflection and may not exist. If it is absent
            // or the invoke fails, game time is used instead.
            worldTime = clock != null ? (Long) clock.invoke(sl) : sl.getGameTime();
        } catch (ReflectiveOperationException e) {
            worldTime = sl.getGameTime();
        }

        int converted = 0;
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            try {
                Boolean hasCt = (Boolean) has.invoke(null, stack);
                // Only stacks the freshness helper has stamped with a creation time can spoil. A
                // null result is treated as not stamped.
                if (hasCt == null || !hasCt) continue;
                Float fresh = (Float) get.invoke(null, stack, worldTime);
                // Freshness at or below 0 means spoiled. A positive value or a null result leaves
                // the stack alone.
                if (fresh == null || fresh > 0) continue;
            } catch (ReflectiveOperationException e) {
                // Stop scanning on reflection failure.
                return;
            }
            int count = stack.getCount();
            // The stack is replaced with rotten flesh of the same count, and all components of the
            // original are dropped.
            setItem(i, new ItemStack(Items.ROTTEN_FLESH, count));
            converted++;
        }
        if (converted > 0) {
            LOG.info("[OpenTrade] Converted {} spoiled stack(s) -> rotten flesh at {}", converted, worldPosition);
            // setChanged runs once after the loop rather than once per converted stack.
            setChanged();
        }
    }

    /**
     * The logger field is initialized after these, so the resolvers create their own logger
     * instead of using LOG.
     */
    private static final Method SPOILAGE_SCHEDULE_UPDATE = resolveSpoilageScheduleUpdate();
    private static final Method FRESHNESS_HAS_CREATED_TIME = resolveFreshnessMethod("hasCreatedTime", ItemStack.class);
    private static final Method FRESHNESS_GET = resolveFreshnessMethod("getFreshness", ItemStack.class, long.class);
    private static final Method LEVEL_CLOCK_TIME = resolveLevelClockTime();
    private static final Logger LOG = LoggerFactory.getLogger("opentrade");
    /**
     * Each log line is written at most once per JVM.
     */
    private static boolean WARNED_NO_SPOILAGE = false;
    private static boolean LOGGED_FIRST_SCAN = false;

    @Nullable
    private static Method resolveSpoilageScheduleUpdate() {
        try {
            Class<?> cls = Class.forName("net.sysania.calories.cellar.CellarContainerUpdater");
            Method m = cls.getMethod("scheduleUpdate", ServerLevel.class, BlockPos.class);
            LoggerFactory.getLogger("opentrade").info(
                "[OpenTrade] Spoilage hook resolved: {}#{}", cls.getName(), m.getName());
            return m;
        } catch (ReflectiveOperationException e) {
            LoggerFactory.getLogger("opentrade").info(
                "[OpenTrade] Spoilage hook NOT resolved: {}", e.toString());
            return null;
        }
    }

    @Nullable
    private static Method resolveFreshnessMethod(String name, Class<?>... params) {
        try {
            Class<?> cls = Class.forName("net.sysania.calories.spoilage.FoodFreshnessHelper");
            return cls.getMethod(name, params);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Nullable
    private static Method resolveLevelClockTime() {
        // Optional Level.getOverworldClockTime(); null means fall back to gameTime.
        try {
            return Level.class.getMethod("getOverworldClockTime");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    // --- Data accessors ---

    @Nullable public UUID getOwnerUuid() { return ownerUuid; }
    public void setOwnerUuid(UUID uuid) { this.ownerUuid = uuid; setChanged(); }

    /**
     * The slot must be 0 to SIZE - 1. Out-of-range values throw ArrayIndexOutOfBoundsException,
     * and the same holds for all per-slot accessors.
     */
    public Listing getListing(int slot) { return listings[slot]; }
    public void setListing(int slot, @Nullable Listing listing) { this.listings[slot] = listing; setChanged(); }
    public void clearListing(int slot) { this.listings[slot] = null; setChanged(); }

    /**
     * This returns the backing array itself, so writes through it bypass setChanged and the index
     * sync.
     */
    public Listing[] listingsView() { return listings; }

    public boolean isReserved(int slot) { return reserved[slot]; }
    public void setReserved(int slot, boolean v) { this.reserved[slot] = v; setChanged(); }

    @Nullable public UUID getBuyOrder(int slot) { return buyOrderSlot[slot]; }
    /**
     * Unbinding a slot also zeroes its quantity, so a freed slot never carries an old allocation.
     */
    public void setBuyOrder(int slot, @Nullable UUID id) { this.buyOrderSlot[slot] = id; if (id == null) this.buyOrderQty[slot] = 0; setChanged(); }
    public int getBuyOrderQty(int slot) { return buyOrderQty[slot]; }
    /**
     * Negative quantities are clamped to 0.
     */
    public void setBuyOrderQty(int slot, int qty) { this.buyOrderQty[slot] = Math.max(0, qty); setChanged(); }

    /**
     * Allocate slots for a buy order. Two-pass strategy:
     *   1. Top up slots already bound to this order, in slot order.
     *   2. Backfill with free slots for any remainder.
     *
     * Returns {slot, qty} pairs for at most {@code requested} units.
     */
    public List<int[]> allocateBuyOrderSlots(ItemStack sample, int requested, @Nullable UUID mergeOrderId) {
        List<int[]> out = new ArrayList<>();
        if (sample == null || sample.isEmpty() || requested <= 0) return out;
        int stackMax = sample.getMaxStackSize();
        int remaining = requested;

        // Pass 1: top up partials already bound to this order
        if (mergeOrderId != null) {
            for (int i = 0; i < SIZE && remaining > 0; i++) {
                if (mergeOrderId.equals(buyOrderSlot[i])) {
                    // A slot is full when its allocated quantity reaches the sample's max stack
                    // size. For example, with a max of 64 and 40 allocated, up to 24 more can be
                    // taken here.
                    int cap = stackMax - buyOrderQty[i];
                    if (cap > 0) {
                        int take = Math.min(cap, remaining);
                        out.add(new int[]{ i, take });
                        remaining -= take;
                    }
                }
            }
        }

        // Pass 2: free slots (not a listing, not reserved, not bound to another buy order)
        for (int i = 0; i < SIZE && remaining > 0; i++) {
            // Pass 2 only claims slots that are unbound, unlisted, unreserved and physically
            // empty.
            if (buyOrderSlot[i] != null) continue;
            if (listings[i] != null || reserved[i]) continue;
            if (!getItem(i).isEmpty()) continue;
            // Each slot gets at most one full stack. For example, 150 units of a 64-stack item
            // over empty slots gives 64, 64 and 22. If slots run out, the returned total is less
            // than requested.
            int take = Math.min(stackMax, remaining);
            out.add(new int[]{ i, take });
            remaining -= take;
        }

        return out;
    }

    /** Placing a listing only takes a free slot - never a buy order slot. */
    public int firstFreeSlotForListing() {
        for (int i = 0; i < SIZE; i++) {
            if (listings[i] != null || reserved[i]) continue;
            if (buyOrderSlot[i] != null) continue;
            if (!getItem(i).isEmpty()) continue;
            return i;
        }
        return -1;
    }

    /** Creating a new buy order. */
    public int firstFreeSlotForBuyOrder() {
        for (int i = 0; i < SIZE; i++) {
            if (listings[i] != null || reserved[i]) continue;
            if (buyOrderSlot[i] != null) continue;
            if (!getItem(i).isEmpty()) continue;
            return i;
        }
        return -1;
    }

    /** Slot currently bound to a specific buy order ID (or -1). */
    public int findSlotForBuyOrderId(UUID orderId) {
        if (orderId == null) return -1;
        for (int i = 0; i < SIZE; i++) {
            if (orderId.equals(buyOrderSlot[i])) return i;
        }
        return -1;
    }

    /**
     * Given a delivery of {@code stack} for a bound buy order, pick which of
     * that order's allocated slots should absorb it. Prefers bound slot with
     * the most remaining qty that is currently compatible (empty or same item
     * with room).
     * Returns -1 if no compatible bound slot exists.
     */
    public int pickBoundSlotForDelivery(UUID orderId, ItemStack stack) {
        if (orderId == null || stack == null || stack.isEmpty()) return -1;
        int best = -1;
        int bestQty = 0;
        for (int i = 0; i < SIZE; i++) {
            if (!orderId.equals(buyOrderSlot[i])) continue;
            // Bound slots with no remaining quantity are skipped even if they have room.
            if (buyOrderQty[i] <= 0) continue;
            ItemStack here = getItem(i);
            if (!here.isEmpty()) {
                if (!ItemStack.isSameItemSameComponents(here, stack)) continue;
                // A non-empty slot must hold the same item and components, and must be below the
                // stack max, to accept more.
                if (here.getCount() >= stack.getMaxStackSize()) continue;
            }
            // Strict greater-than means that on ties the lowest slot index wins.
            if (buyOrderQty[i] > bestQty) {
                bestQty = buyOrderQty[i];
                best = i;
            }
        }
        return best;
    }

    /** First empty slot that is neither a listing nor reserved (or -1). */
    public int firstFreeSlotForDelivery() {
        // Unlike the listing and buy order pickers, this one does not skip slots bound to a buy
        // order.
        for (int i = 0; i < SIZE; i++) {
            if (listings[i] != null || reserved[i]) continue;
            if (!getItem(i).isEmpty()) continue;
            return i;
        }
        return -1;
    }

    // --- WorldlyContainer (hopper/automation only) ---

    @Override
    public int[] getSlotsForFace(Direction side) {
        // No face exposes any slot, so hoppers and other automation can never reach the contents.
        // The two face checks below also refuse every transfer.
        return new int[0];
    }

    /**
     * Send the chest open signal (blockEvent type 1, data = opener count).
     * Only the 0→1 transition plays the open sound; {@link #stopOpen(ContainerUser)}
     * plays the close sound on 1→0.
     */
    @Override
    public void startOpen(ContainerUser user) {
        // A removed block entity must not send block events or sounds.
        if (remove) return;
        // Spectators open the chest without counting as openers, matching vanilla chests. The same
        // check in stopOpen keeps the counter balanced.
        if (user.getLivingEntity() instanceof Player p && p.isSpectator()) return;
        Level lvl = this.level;
        if (lvl == null) return;
        BlockPos pos = this.worldPosition;
        BlockState state = getBlockState();
        // Post-increment keeps the old count for the sound check. The sound plays only when going
        // from no openers to one, and the event sends the new count.
        int prev = customOpenCount++;
        if (prev == 0) {
            float pitch = lvl.getRandom().nextFloat() * 0.1F + 0.9F;
            lvl.playSound(null, pos, SoundEvents.CHEST_OPEN,
                SoundSource.BLOCKS, 0.5F, pitch);
        }
        lvl.blockEvent(pos, state.getBlock(), 1, customOpenCount);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (remove) return;
        if (user.getLivingEntity() instanceof Player p && p.isSpectator()) return;
        Level lvl = this.level;
        if (lvl == null) return;
        BlockPos pos = this.worldPosition;
        BlockState state = getBlockState();
        int next = --customOpenCount;
        // This clamp absorbs a stopOpen that has no matching startOpen. It keeps the counter from
        // going negative and from sending a negative count to clients.
        if (next < 0) { customOpenCount = 0; next = 0; }
        if (next == 0) {
            float pitch = lvl.getRandom().nextFloat() * 0.1F + 0.9F;
            lvl.playSound(null, pos, SoundEvents.CHEST_CLOSE,
                SoundSource.BLOCKS, 0.5F, pitch);
        }
        lvl.blockEvent(pos, state.getBlock(), 1, next);
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    /** Checks whether a slot is locked by listing OR reservation OR buy order (for input-side guards). */
    public boolean isSlotLocked(int slot) {
        // Any one of reservation, listing or buy-order binding locks the slot.
        return reserved[slot] || listings[slot] != null || buyOrderSlot[slot] != null;
    }

    /** True only when every slot is completely empty - no item, no listing, no reservation, no buy order. */
    public boolean isFullyEmpty() {
        for (int i = 0; i < SIZE; i++) {
            if (!getItem(i).isEmpty()) return false;
            if (listings[i] != null) return false;
            if (reserved[i]) return false;
            if (buyOrderSlot[i] != null) return false;
        }
        return true;
    }

    public boolean hasActiveListings() {
        for (int i = 0; i < SIZE; i++) {
            if (listings[i] != null) return true;
            // A reserved slot counts as active even without a listing.
            if (reserved[i]) return true;
        }
        return false;
    }

    // --- NBT ---

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Version", VERSION);
        if (ownerUuid != null) out.store("Owner", UUIDUtil.CODEC, ownerUuid);

        ValueOutput.ValueOutputList list = out.childrenList("Listings");
        for (int i = 0; i < SIZE; i++) {
            if (listings[i] == null) continue;
            ValueOutput entry = list.addChild();
            entry.putInt("Slot", i);
            entry.store("Data", Listing.CODEC, listings[i]);
        }

        int mask = 0;
        // Reservations are packed one bit per slot. For example, slots 0 and 3 give 0b1001 = 9.
        // All 27 slots fit in an int, because bits 0 to 26 stay below the sign bit.
        for (int i = 0; i < SIZE; i++) if (reserved[i]) mask |= (1 << i);
        if (mask != 0) out.putInt("ReservedMask", mask);

        ValueOutput.ValueOutputList bos = out.childrenList("BuyOrderSlots");
        for (int i = 0; i < SIZE; i++) {
            if (buyOrderSlot[i] == null) continue;
            ValueOutput entry = bos.addChild();
            entry.putInt("Slot", i);
            entry.store("Id", UUIDUtil.CODEC, buyOrderSlot[i]);
            entry.putInt("Qty", buyOrderQty[i]);
        }

    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing Owner loads as null, which keeps the chest out of the index.
        this.ownerUuid = in.read("Owner", UUIDUtil.CODEC).orElse(null);

        // Reset slot state so entries absent from the save don't survive from before.
        for (int i = 0; i < SIZE; i++) {
            listings[i] = null;
            reserved[i] = false;
            buyOrderSlot[i] = null;
            buyOrderQty[i] = 0;
        }

        // Saves older than VERSION get listing prices multiplied by 100.
        int version = in.getIntOr("Version", 1);
        int priceMult = version < VERSION ? 100 : 1;

        in.childrenListOrEmpty("Listings").forEach(entry -> {
            int slot = entry.getIntOr("Slot", -1);
            // Entries with a missing or out-of-range slot are dropped silently.
            if (slot < 0 || slot >= SIZE) return;
            entry.read("Data", Listing.CODEC).ifPresent(l -> {
                if (priceMult == 1) {
                    listings[slot] = l;
                } else {
                    // Legacy saves stored prices 100 times smaller, e.g. a stored 3 becomes 300.
                    // Only the unit price carries over, because the listing is rebuilt with
                    // forSale.
                    listings[slot] = Listing.forSale(l.unitPrice() * priceMult);
                }
            });
        });

        int mask = in.getIntOr("ReservedMask", 0);
        // Every slot is rebuilt from the mask, so a missing ReservedMask clears all reservations.
        for (int i = 0; i < SIZE; i++) reserved[i] = (mask & (1 << i)) != 0;

        in.childrenListOrEmpty("BuyOrderSlots").forEach(entry -> {
            int slot = entry.getIntOr("Slot", -1);
            if (slot < 0 || slot >= SIZE) return;
            // A missing or unreadable Id leaves the slot unbound, but Qty is still read into it.
            // An unbound slot can then carry a nonzero quantity.
            entry.read("Id", UUIDUtil.CODEC).ifPresent(id -> buyOrderSlot[slot] = id);
            buyOrderQty[slot] = entry.getIntOr("Qty", 0);
        });

        // Re-persist migrated values so the upgrade doesn't run again on next load.
        if (version < VERSION) setChanged();
    }

}
