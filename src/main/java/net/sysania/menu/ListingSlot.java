package net.sysania.menu;

import java.util.function.IntPredicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Chest slot of a Trade Chest menu: while its own slot is listed, nothing can be placed into it
 * or taken out of it.
 */
public class ListingSlot extends Slot {

    /**
     * Asked on every check with this slot's container index, so the lock follows the current
     * listing.
     */
    private final IntPredicate listed;

    public ListingSlot(Container container, int index, int x, int y, IntPredicate listed) {
        super(container, index, x, y);
        this.listed = listed;
    }

    public boolean isListed() {
        return listed.test(getContainerSlot());
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return !isListed();
    }

    @Override
    public boolean mayPickup(Player player) {
        return !isListed();
    }
}
