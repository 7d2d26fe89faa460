package net.sysania.menu;

import java.util.function.IntPredicate;

import net.minecraft.world.Container;

/**
 * Chest slot of a Trade Chest menu: locked like the stage slot, here while its own chest slot is
 * listed.
 */
public class ListingSlot extends StageSlot {

    public ListingSlot(Container container, int index, int x, int y, IntPredicate listed) {
        // The lock is tested again on each check for this slot's own index, so it follows later
        // listing changes.
        super(container, index, x, y, () -> listed.test(index));
    }
}
