package net.sysania.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Menu behind MarketScreen. The screen draws its own panels from the client caches, so the menu
 * holds no slots.
 */
public class MarketMenu extends AbstractContainerMenu {

    public MarketMenu(int syncId, Inventory playerInv) {
        super(OpenTradeMenus.MARKET, syncId);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so a shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true: the menu stays open until its screen closes, whatever the distance.
        return true;
    }
}
