/*
 * Menu for a trade chest: 27 listing slots, one staging slot drawn above them, and the player's
 * inventory. On the server it wraps the block entity and changes listings directly; the client
 * copy wraps an empty container and reads from ListingCache which slots are listed. lockedFlag
 * gives the stage two states. Unlocked, the stage holds the player's own draft, which
 * listFromStage moves into the first free chest slot. Locked, after selectListingFor, it shows a
 * copy of a listed chest item that repriceSelected and cancelSelectedListing act on.
 */
package net.sysania.menu;

import java.util.function.IntPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.client.ListingCache;
import net.sysania.data.Listing;

import org.jetbrains.annotations.Nullable;

public class TradeChestMenu extends AbstractContainerMenu {

    /**
     * The stage's menu index equals CHEST_SLOTS only while SIZE matches the 27 chest slots that
     * layout adds.
     */
    public static final int CHEST_SLOTS = TradeChestBlockEntity.SIZE;
    public static final int STAGE_SLOT_INDEX = CHEST_SLOTS;
    public static final int STAGE_SLOT_X = 10;
    public static final int STAGE_SLOT_Y = -25;

    @Nullable
    private final TradeChestBlockEntity be;
    private final Container container;

    private final SimpleContainer stage = new SimpleContainer(1);
    private final StageSlot stageSlot;
    /**
     * 0 means unlocked and any other value means locked; it is added as a data slot so the
     * client's stage slot locks too.
     */
    private final DataSlot lockedFlag = DataSlot.standalone();

    private int selectedSlot = -1;

    /**
     * Marks which chest slots are listed; listed slots refuse shift-click moves and are also
     * passed to each ListingSlot.
     */
    private final IntPredicate listedSlot;

    public TradeChestMenu(int syncId, Inventory playerInv, TradeChestBlockEntity be) {
        super(OpenTradeMenus.TRADE_CHEST, syncId);
        this.be = be;
        this.container = be;
        this.listedSlot = slot -> be.getListing(slot) != null;
        this.stageSlot = new StageSlot(stage, 0, STAGE_SLOT_X, STAGE_SLOT_Y, () -> lockedFlag.get() != 0);
        layout(playerInv, container);
        addDataSlot(lockedFlag);
    }

    public static TradeChestMenu client(int syncId, Inventory playerInv) {
        return new TradeChestMenu(syncId, playerInv, new SimpleContainer(CHEST_SLOTS));
    }

    private TradeChestMenu(int syncId, Inventory playerInv, Container container) {
        super(OpenTradeMenus.TRADE_CHEST, syncId);
        this.be = null;
        this.container = container;
        // A cached price of 0 reads as unlisted on the client.
        this.listedSlot = slot -> ListingCache.unitPriceFor(slot) > 0;
        this.stageSlot = new StageSlot(stage, 0, STAGE_SLOT_X, STAGE_SLOT_Y, () -> lockedFlag.get() != 0);
        layout(playerInv, container);
        addDataSlot(lockedFlag);
    }

    /**
     * Adds slots in the fixed order that quickMoveStack relies on: chest 0-26, stage 27, main
     * inventory 28-54, hotbar 55-63. For example, chest slot 10 is row 1, column 1, and is drawn
     * at x 26, y 36.
     */
    private void layout(Inventory playerInv, Container c) {
        c.startOpen(playerInv.player);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int slot = row * 9 + col;
                addSlot(new ListingSlot(c, slot, 8 + col * 18, 18 + row * 18, listedSlot));
            }
        }
        addSlot(stageSlot);
        int invY = 84;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, invY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, invY + 58));
        }
    }

    @Nullable
    public TradeChestBlockEntity getBlockEntity() {
        return be;
    }

    public Container getContainer() {
        return container;
    }

    public Container stageContainer() {
        return stage;
    }

    public ItemStack stageStack() {
        return stage.getItem(0);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * Always false on the client copy, where selectedSlot stays -1 because selectListingFor
     * returns early there.
     */
    public boolean isEditingMode() {
        return lockedFlag.get() != 0 && selectedSlot >= 0;
    }

    public void clearSelection() {
        selectedSlot = -1;
        // Only a locked copy is discarded; an unlocked stage holds the player's own draft.
        if (lockedFlag.get() != 0) stage.setItem(0, ItemStack.EMPTY);
        lockedFlag.set(0);
        broadcastChanges();
    }

    public void selectListingFor(Player player, int slot) {
        if (be == null) {
            return;
        }
        if (slot < 0 || slot >= CHEST_SLOTS) {
            return;
        }

        // An unlocked stage holds a real draft, so the draft goes back to the player, or is
        // dropped when the inventory is full, before the stage is overwritten with a copy.
        if (lockedFlag.get() == 0) {
            ItemStack draft = stage.getItem(0);
            if (!draft.isEmpty()) {
                if (!player.getInventory().add(draft)) {
                    player.drop(draft, false, Prediction.SERVER_ONLY);
                }
                stage.setItem(0, ItemStack.EMPTY);
            }
        }

        Listing l = be.getListing(slot);
        ItemStack chestItem = be.getItem(slot);
        if (l == null || chestItem.isEmpty()) {
            clearSelection();
            return;
        }
        selectedSlot = slot;
        lockedFlag.set(1);
        // The chest keeps the real item; the lock stops the player from taking the copy.
        stage.setItem(0, chestItem.copy());
        broadcastChanges();
    }

    public boolean listFromStage(int unitPriceCents) {
        if (be == null) {
            return false;
        }
        // A locked stage holds only a copy of a chest item, so listing it would create a second
        // item.
        if (lockedFlag.get() != 0) {
            return false;
        }
        ItemStack draft = stage.getItem(0);
        if (draft.isEmpty()) {
            return false;
        }
        int target = be.firstFreeSlotForListing();
        if (target < 0) {
            return false;
        }

        be.setItem(target, draft.copy());
        be.setListing(target, Listing.forSale(unitPriceCents));
        stage.setItem(0, ItemStack.EMPTY);
        // The lock is already off here, so clearSelection leaves the now empty stage alone and
        // only resets the selection and broadcasts.
        clearSelection();
        return true;
    }

    public boolean repriceSelected(int unitPriceCents) {
        if (be == null || !isEditingMode()) {
            return false;
        }
        if (be.getListing(selectedSlot) == null) {
            return false;
        }
        be.setListing(selectedSlot, Listing.forSale(unitPriceCents));
        return true;
    }

    /**
     * Takes the selected item off sale by moving it from the chest to the unlocked stage, where
     * the player can take it, and clears the slot's listing, buy order and reservation. If the
     * chest slot has become empty since it was selected, only the selection is cleared.
     */
    public boolean cancelSelectedListing() {
        if (be == null || !isEditingMode()) {
            return false;
        }
        ItemStack chestItem = be.getItem(selectedSlot);
        if (chestItem.isEmpty()) {
            clearSelection();
            return false;
        }
        ItemStack moved = chestItem.copy();
        be.setItem(selectedSlot, ItemStack.EMPTY);
        be.clearListing(selectedSlot);
        be.setBuyOrder(selectedSlot, null);
        be.setReserved(selectedSlot, false);
        stage.setItem(0, moved);
        lockedFlag.set(0);
        selectedSlot = -1;
        broadcastChanges();
        return true;
    }

    /**
     * The client copy is always valid; on the server, only the chest's recorded owner keeps the
     * menu open, and a chest with no owner closes it.
     */
    @Override
    public boolean stillValid(Player player) {
        return be == null || (be.getOwnerUuid() != null && be.getOwnerUuid().equals(player.getUUID()));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // Listed chest items stay put; other chest items go to the player slots, filled from the
        // hotbar end first.
        if (index < CHEST_SLOTS) {
            if (listedSlot.test(index)) {
                return ItemStack.EMPTY;
            }
            if (!this.moveItemStackTo(stack, CHEST_SLOTS + 1, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (index == STAGE_SLOT_INDEX) {
            if (lockedFlag.get() != 0) {
                return ItemStack.EMPTY;
            }
            int playerStart = CHEST_SLOTS + 1;
            if (!this.moveItemStackTo(stack, playerStart, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (lockedFlag.get() != 0) {
                return ItemStack.EMPTY;
            }
            // From a player slot, as much as fits moves into the stage only, never into the chest.
            if (!this.moveItemStackTo(stack, STAGE_SLOT_INDEX, STAGE_SLOT_INDEX + 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
        // On the client the stage is just emptied, because the server decides where the draft
        // goes.
        if (!(player instanceof ServerPlayer)) {
            stage.setItem(0, ItemStack.EMPTY);
            return;
        }
        // An unlocked draft belongs to the player and is returned or dropped; a locked stage holds
        // only a copy of a chest item and is discarded.
        if (lockedFlag.get() == 0) {
            ItemStack draft = stage.getItem(0);
            if (!draft.isEmpty()) {
                if (!player.getInventory().add(draft)) {
                    player.drop(draft, false, Prediction.SERVER_ONLY);
                }
                stage.setItem(0, ItemStack.EMPTY);
            }
        } else {
            stage.setItem(0, ItemStack.EMPTY);
        }
    }
}
