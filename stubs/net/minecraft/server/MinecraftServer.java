// Stand-in for Minecraft's MinecraftServer (host API): an overworld and a nether in a world folder, players, ticks and saving.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);

    /** Opens (or creates) the world in the given folder, loading what an earlier server saved there. */
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        try {
            for (ServerLevel l : levels.values()) l.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    /**
     * Always the built-in registries; Minecraft's also holds the world's data-driven ones, such as
     * enchantments.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }

    /** One game tick: time moves on and each open menu is checked and synced to its player. */
    public void tickServer(BooleanSupplier haveTime) {
        // haveTime is ignored; Minecraft passes it on to each level's tick.
        for (ServerLevel l : levels.values()) l.tick();
        for (ServerPlayer sp : playerList.getPlayers()) {
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu == sp.inventoryMenu) continue;
            if (!menu.stillValid(sp)) sp.closeContainer();
            else menu.broadcastChanges();
        }
    }

    public void saveEverything() {
        try {
            for (ServerLevel l : levels.values()) l.save();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
