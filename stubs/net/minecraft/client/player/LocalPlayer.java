// Stand-in for Minecraft's LocalPlayer (host API): only what Open Trade calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The client's player: same UUID and name as the server player it plays, standing where that one stands. */
public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getUUID(), serverPlayer.getScoreboardName());
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    @Override public double getX() { return serverPlayer.getX(); }
    @Override public double getY() { return serverPlayer.getY(); }
    @Override public double getZ() { return serverPlayer.getZ(); }
    @Override public boolean isCreative() { return serverPlayer.isCreative(); }
    @Override public boolean isSpectator() { return serverPlayer.isSpectator(); }

    /** Asks the server to close the open menu, then closes it here. */
    @Override
    public void closeContainer() {
        // Minecraft only sends a close packet; here the server menu closes directly, and only on a
        // matching id.
        if (serverPlayer.containerMenu != serverPlayer.inventoryMenu
                && serverPlayer.containerMenu.containerId == containerMenu.containerId) {
            serverPlayer.doCloseContainer();
        }
        clientSideCloseContainer();
    }

    /** Closes the screen and goes back to the inventory menu, without telling the server. */
    public void clientSideCloseContainer() {
        minecraft.setScreen(null);
        containerMenu = inventoryMenu;
    }
}
