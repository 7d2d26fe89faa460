// Stand-in for Minecraft's MerchantScreen (host API): only what Open Trade calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

/** The vanilla villager trading screen, plain: what the game falls back to when the mod does not take over. */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        // No offer list or trade buttons here, unlike Minecraft's trading screen.
        super(menu, inventory, title, 276, 166);
    }
}
