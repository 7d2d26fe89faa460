// Stand-in for Minecraft's Merchant (host API): a trader with offers and one trading player.
package net.minecraft.world.item.trading;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface Merchant {
    void setTradingPlayer(@Nullable Player player);

    @Nullable Player getTradingPlayer();

    MerchantOffers getOffers();

    void notifyTrade(MerchantOffer offer);

    void notifyTradeUpdated(ItemStack stack);

    boolean stillValid(Player player);

    /** The vanilla trading screen. */
    default void openTradingScreen(Player player, Component title, int level) {
        // Only server players get a menu here, and the offers and level are never sent; the real
        // method sends the offers to the opened menu.
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        Merchant self = this;
        sp.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return title; }
            @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player p) {
                return new MerchantMenu(containerId, inventory, self);
            }
        });
    }
}
