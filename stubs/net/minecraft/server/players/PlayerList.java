// Stand-in for Minecraft's PlayerList (host API): the players online.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    @Nullable public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public void placeNewPlayer(ServerPlayer player) { players.add(player); }

    /**
     * This only closes the open menu and drops the player from the list; the real PlayerList also
     * saves the player and tells the other clients.
     */
    public void remove(ServerPlayer player) {
        player.closeContainer();
        players.remove(player);
    }
}
