package net.sysania.menu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.sysania.client.VillagerTradeCache;

import org.jetbrains.annotations.Nullable;

/**
 * Menu for direct villager trades: a single buy slot that collects bought items, plus the player
 * inventory. Whatever is left in the buy slot is handed back when the menu closes.
 */
public class VillagerTradeMenu extends AbstractContainerMenu {

    /** Slot index of the buy slot. */
    public static final int RESULT_SLOT_INDEX = 0;
    /** Position of the buy slot relative to the menu origin. */
    public static final int RESULT_SLOT_X = 10;
    /**
     * Negative y places the buy slot above the menu origin, outside the player inventory grid.
     */
    public static final int RESULT_SLOT_Y = -25;

    /** Null on the client. */
    @Nullable private final AbstractVillager villager;
    /** Single-slot container backing the buy slot. */
    private final SimpleContainer result = new SimpleContainer(1);

    /**
     * Villager may be null, which happens only through client(); every use below checks for null.
     */
    public VillagerTradeMenu(int syncId, Inventory playerInv, AbstractVillager villager) {
        super(OpenTradeMenus.VILLAGER_TRADE, syncId);
        this.villager = villager;
        layout(playerInv);
    }

    /** Client instance: no villager reference; layout is identical so slots line up. */
    public static VillagerTradeMenu client(int syncId, Inventory playerInv) {
        return new VillagerTradeMenu(syncId, playerInv, null);
    }

    /**
     * Null on the client, so callers must check before touching the villager.
     */
    @Nullable public AbstractVillager villager() { return villager; }
    public ItemStack resultStack() { return result.getItem(0); }

    /**
     * Whether the buy slot can take one more item of the given stack: it must be empty, or hold the
     * same item and components below the max stack size.
     */
    public boolean canAcceptBuy(ItemStack incoming) {
        // Null or empty stacks never count as acceptable, so tryInsertBuy adds nothing for them.
        if (incoming == null || incoming.isEmpty()) return false;
        ItemStack cur = result.getItem(0);                    // single buy slot
        if (cur.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(cur, incoming)) return false;
        // Example: a slot holding 63 of a 64-size item accepts one more; at 64 it refuses.
        return cur.getCount() < cur.getMaxStackSize();
    }

    /** Inserts one item of the given stack into the buy slot, if it fits. */
    public boolean tryInsertBuy(ItemStack incoming) {
        // Only one item is added per call, whatever the incoming count, so the caller's stack is
        // never shrunk here.
        if (!canAcceptBuy(incoming)) return false;
        ItemStack cur = result.getItem(0);
        if (cur.isEmpty()) {
            // copyWithCount keeps the caller's stack untouched and stores an independent stack of
            // one.
            result.setItem(0, incoming.copyWithCount(1));
        } else {
            // grow mutates the stored stack in place, so setChanged is needed to mark the
            // container dirty.
            cur.grow(1);
            result.setChanged();
        }
        return true;
    }

    /** Buy slot at index 0, then the player's main inventory and hotbar. */
    private void layout(Inventory playerInv) {
        // Buy slot first (index 0).
        this.addSlot(new Slot(result, 0, RESULT_SLOT_X, RESULT_SLOT_Y));

        // Player inventory (vanilla offsets: main rows at y=84, hotbar at y=142).
        int invY = 84;
        // Main inventory uses player slots 9 to 35; menu slots 1 to 27 follow row by row.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, invY + row * 18));
        // Hotbar uses player slots 0 to 8 as menu slots 28 to 36, 58 pixels below the main rows.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInv, col, 8 + col * 18, invY + 58));
    }

    @Override public boolean stillValid(Player player) {
        // The client has no villager, so it never closes the menu on its own; the server check
        // decides.
        return villager == null || villager.stillValid(player);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // Index comes from the clicked slot, so it is within the 37 slots added in layout.
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Shift-click from the buy slot fills the inventory from the end, hotbar first.
        if (index == RESULT_SLOT_INDEX) {
            // buy slot → player inventory
            if (!this.moveItemStackTo(stack, 1, this.slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // player inventory → the buy slot
            if (!this.moveItemStackTo(stack, RESULT_SLOT_INDEX, RESULT_SLOT_INDEX + 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        // The source stack was mutated by moveItemStackTo; an emptied slot is reset so it holds
        // EMPTY.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    /**
     * super.removed runs first; the leftover handling below touches only the buy slot.
     */
    @Override public void removed(Player player) {
        super.removed(player);
        // Free the villager, then hand back whatever is left in the buy slot.
        if (this.villager != null && this.villager.getTradingPlayer() == player) {
            // The villager is released only if this player is its current trader.
            this.villager.setTradingPlayer(null);
        }
        if (player instanceof ServerPlayer sp) {
            ItemStack leftover = result.getItem(0);
            if (!leftover.isEmpty()) {
                if (this.villager != null) {
                    // With a villager, leftovers drop at the villager rather than going into the
                    // inventory.
                    this.villager.spawnAtLocation(sp.level(), leftover.copy());
                } else if (!player.getInventory().add(leftover)) {
                    player.drop(leftover, false, Prediction.SERVER_ONLY);
                }
                // Clearing the slot after handing out its contents keeps a second call from
                // duplicating them.
                result.setItem(0, ItemStack.EMPTY);
            }
        } else {
            // Client: discard the local contents of the buy slot.
            result.setItem(0, ItemStack.EMPTY);
            if (player.level().isClientSide()) VillagerTradeCache.clear();
        }
    }
}
