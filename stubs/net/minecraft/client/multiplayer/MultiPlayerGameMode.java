// Stand-in for Minecraft's MultiPlayerGameMode (host API): only what Open Trade calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/** Sends the client's container clicks to the connected server player. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server player's open menu, when it has that id, takes the click and then sends its changes back. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        ServerPlayer sp = minecraft.connectedAs();
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId != containerId) return;
        // Calls the server menu directly; Minecraft predicts the click locally, then sends a
        // packet.
        menu.clicked(slotId, button, clickType, sp);
        menu.broadcastChanges();
    }
}
