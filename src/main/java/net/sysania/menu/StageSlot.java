/*
 * Slot whose place and take permissions follow a supplier; it serves as the trade chest's single
 * staging slot.
 */
package net.sysania.menu;

import java.util.function.BooleanSupplier;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Staging slot that locks (cannot place or pickup) when the TradeChest is in the "listed"
 * state.
 */
public class StageSlot extends Slot {

    /**
     * The supplier is read on every check, so the slot follows the current lock state without
     * being notified; in TradeChestMenu, any nonzero lockedFlag value locks it.
     */
    private final BooleanSupplier lockedSupplier;

    public StageSlot(Container container, int index, int x, int y, BooleanSupplier lockedSupplier) {
        super(container, index, x, y);
        this.lockedSupplier = lockedSupplier;
    }

    public boolean isLocked() {
        return lockedSupplier.getAsBoolean();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !isLocked();
    }

    @Override
    public boolean mayPickup(Player player) {
        return !isLocked();
    }
}
