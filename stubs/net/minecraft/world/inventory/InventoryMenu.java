// Stand-in for Minecraft's InventoryMenu (host API): the player's own 36 slots, open when no other menu is.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < Inventory.SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    /**
     * Always returns empty here; Minecraft moves the stack between slots.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
