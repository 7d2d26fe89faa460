// Stand-in for Minecraft's MerchantMenu (host API): the vanilla trading menu, kept to the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;

import org.jetbrains.annotations.Nullable;

public class MerchantMenu extends AbstractContainerMenu {
    @Nullable private final Merchant trader;

    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, null); }

    public MerchantMenu(int containerId, Inventory inventory, @Nullable Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        // Only the player's 36 inventory slots are added; the real merchant menu puts two payment
        // slots and a result slot ahead of them.
        for (int i = 0; i < Inventory.SIZE; i++) addSlot(new Slot(inventory, i, 0, 0));
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) { return trader == null || trader.stillValid(player); }

    @Override public void removed(Player player) {
        super.removed(player);
        if (trader != null) trader.setTradingPlayer(null);
    }
}
