// Stand-in for Open Parties and Claims' OpenPACServerAPI (another mod): only what Open Trade calls, claims kept in memory.
package xaero.pac.common.server.api;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/** The API of one server: its claims manager. */
public final class OpenPACServerAPI {
    private static final Map<MinecraftServer, OpenPACServerAPI> APIS = new WeakHashMap<>();

    /**
     * Claims live only in this object's memory, one set per server, and are never saved, unlike
     * Open Parties and Claims, which stores them with the world.
     */
    private final Claims claims = new Claims();

    private OpenPACServerAPI() {}

    public static OpenPACServerAPI get(MinecraftServer server) {
        return APIS.computeIfAbsent(server, s -> new OpenPACServerAPI());
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claims;
    }

    /** Claimed chunks: player, then dimension, then positions (one position list a dimension). */
    private static final class Claims implements IServerClaimsManagerAPI {
        private final Map<UUID, Map<Identifier, Set<ChunkPos>>> byPlayer = new LinkedHashMap<>();

        @Override
        public boolean claim(UUID playerId, Identifier dimension, int chunkX, int chunkZ) {
            ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            for (Map.Entry<UUID, Map<Identifier, Set<ChunkPos>>> e : byPlayer.entrySet()) {
                Set<ChunkPos> owned = e.getValue().get(dimension);
                if (owned != null && owned.contains(pos)) return e.getKey().equals(playerId);
            }
            byPlayer.computeIfAbsent(playerId, id -> new LinkedHashMap<>())
                    .computeIfAbsent(dimension, d -> new LinkedHashSet<>()).add(pos);
            return true;
        }

        @Override
        public boolean hasPlayerInfo(UUID playerId) {
            return byPlayer.containsKey(playerId);
        }

        @Override
        public IPlayerClaimInfoAPI getPlayerInfo(UUID playerId) {
            return new PlayerInfo(playerId, byPlayer.getOrDefault(playerId, Map.of()));
        }

        @Override
        public Stream<IPlayerClaimInfoAPI> getPlayerInfoStream() {
            return byPlayer.keySet().stream().map(this::getPlayerInfo);
        }
    }

    private record PlayerInfo(UUID playerId, Map<Identifier, Set<ChunkPos>> dimensions) implements IPlayerClaimInfoAPI {
        @Override
        public UUID getPlayerId() {
            return playerId;
        }

        @Override
        public IPlayerDimensionClaimsAPI getDimension(Identifier dimension) {
            Set<ChunkPos> positions = dimensions.get(dimension);
            if (positions == null || positions.isEmpty()) return null;
            IPlayerClaimPosListAPI list = () -> positions.stream();
            // Every position of the dimension comes in one list here, whereas Open Parties and
            // Claims splits a dimension's claims into several lists, one for each claim state.
            return () -> Stream.of(list);
        }
    }
}
