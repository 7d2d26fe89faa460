// Stand-in for Minecraft's ServerPlayer (host API): menus, messages, drops and payloads of one connected player.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> actionBarMessages = new ArrayList<>();
    public final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) level; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /**
     * Messages are only collected in these two lists; the real ServerPlayer sends each one to the
     * player's client connection.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? actionBarMessages : messages).add(message);
    }

    private boolean isLocalClient() { return Minecraft.getInstance().connectedAs() == this; }

    /** Opens the provider's menu under the next container id and shows it to the client. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // Contents reach a client only when this player is the one the local Minecraft instance is
        // connected as, and then by a direct call; the real server sends packets over each
        // player's connection.
        menu.setSynchronizer(m -> {
            if (!isLocalClient()) return;
            List<ItemStack> items = new ArrayList<>();
            for (Slot s : m.slots) items.add(s.getItem().copy());
            List<Integer> data = new ArrayList<>();
            for (DataSlot d : m.dataSlots()) data.add(d.get());
            Minecraft.getInstance().handleContainerContent(m.containerId, items, data);
        });
        if (isLocalClient()) Minecraft.getInstance().handleOpenScreen(menu.getType(), menu.containerId, provider.getDisplayName());
        menu.broadcastChanges();
        return OptionalInt.of(menu.containerId);
    }

    /** The server closes the open menu and tells the client. */
    @Override public void closeContainer() {
        int id = containerMenu.containerId;
        boolean open = containerMenu != inventoryMenu;
        doCloseContainer();
        if (open && isLocalClient()) Minecraft.getInstance().handleContainerClose(id);
    }

    /** The client closed its menu. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
