// Stand-in for Minecraft's ContainerScreen (host API): only what Open Trade calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** The vanilla chest screen: rows of 9 chest slots over the 36 inventory slots. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 114 + (menu.slots.size() - Inventory.SIZE) / 9 * 18);
    }
}
