package net.sysania.data;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;

/**
 * Soft-dependency bridge to Open Parties And Claims. Resolves its API classes
 * by reflection so OpenTrade still loads without the mod.
 *
 * <p>Exposed surface is minimal: "every player UUID that owns a claim" and
 * "the chunks claimed by a given player in a given dimension".
 */
public final class ClaimsBridge {

    /**
     * Volatile so that the unsynchronized fast-path read in ensureResolved sees the values
     * published inside the lock.
     */
    private static volatile boolean resolved = false;
    private static volatile boolean available = false;

    // Reflective handles, resolved on first isAvailable() call.
    private static Method mGetApi;                  // OpenPACServerAPI.get(MinecraftServer)
    /**
     * These handles are written once under the lock before resolved becomes true, and are only
     * read after isAvailable() returns true.
     */
    private static Method mGetClaimsManager;        // OpenPACServerAPI.getServerClaimsManager()
    private static Method mHasPlayerInfo;           // IClaimsManagerAPI.hasPlayerInfo(UUID)
    private static Method mGetPlayerInfo;           // IClaimsManagerAPI.getPlayerInfo(UUID)
    private static Method mGetPlayerInfoStream;     // IServerClaimsManagerAPI.getPlayerInfoStream()  -> Stream<IPlayerClaimInfoAPI>
    private static Method mGetPlayerId;             // IPlayerClaimInfoAPI.getPlayerId()  -> UUID
    private static Method mGetDimension;            // IPlayerClaimInfoAPI.getDimension(Identifier) -> IPlayerDimensionClaimsAPI
    private static Method mDimGetStream;            // IPlayerDimensionClaimsAPI.getStream() -> Stream<IPlayerClaimPosListAPI>
    private static Method mPosListGetStream;        // IPlayerClaimPosListAPI.getStream() -> Stream<ChunkPos>

    private ClaimsBridge() {}

    /** Probe once. Subsequent calls return the cached result. */
    public static boolean isAvailable() {
        ensureResolved();
        return available;
    }

    /**
     * Streams the set of every player UUID that currently has at least one claim
     * anywhere on the server. Returns an empty stream if OPAC isn't loaded.
     */
    @SuppressWarnings("unchecked")
    public static Stream<UUID> allClaimOwners(MinecraftServer server) {
        // Every call re-fetches the API and claims manager instead of caching them, so the lookup
        // follows the server passed in.
        if (!isAvailable() || server == null) return Stream.empty();
        try {
            Object api = mGetApi.invoke(null, server);
            if (api == null) return Stream.empty();
            Object claimsManager = mGetClaimsManager.invoke(api);
            if (claimsManager == null) return Stream.empty();
            Object infoStream = mGetPlayerInfoStream.invoke(claimsManager);
            // The result is checked with instanceof rather than cast, so an unexpected return type
            // yields an empty stream instead of throwing.
            if (!(infoStream instanceof Stream<?> s)) return Stream.empty();
            // The stream is lazy: per-element reflection failures turn into nulls that are
            // filtered out, and they surface only when the caller consumes it.
            return s.map(info -> {
                try {
                    Object id = mGetPlayerId.invoke(info);
                    return id instanceof UUID u ? u : null;
                } catch (ReflectiveOperationException e) {
                    return null;
                }
            }).filter(u -> u != null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Stream.empty();
        }
    }

    /**
     * Streams every {@link ChunkPos} claimed by {@code playerId} in the given
     * dimension. Returns empty stream if the player has no claims there or OPAC
     * isn't loaded.
     */
    public static Stream<ChunkPos> claimedChunks(MinecraftServer server, UUID playerId, Identifier dimension) {
        if (!isAvailable() || server == null || playerId == null || dimension == null)
            return Stream.empty();
        try {
            Object api = mGetApi.invoke(null, server);
            if (api == null) return Stream.empty();
            Object claimsManager = mGetClaimsManager.invoke(api);
            if (claimsManager == null) return Stream.empty();
            Object has = mHasPlayerInfo.invoke(claimsManager, playerId);
            // A missing or false answer from hasPlayerInfo stops early, before getPlayerInfo is
            // called.
            if (!(has instanceof Boolean b) || !b) return Stream.empty();
            Object info = mGetPlayerInfo.invoke(claimsManager, playerId);
            if (info == null) return Stream.empty();
            Object dim = mGetDimension.invoke(info, dimension);
            if (dim == null) return Stream.empty();
            Object posListStream = mDimGetStream.invoke(dim);
            if (!(posListStream instanceof Stream<?> s)) return Stream.empty();
            // Each claim position list contributes its own chunk stream, and these are flattened
            // into one stream.
            return s.flatMap(posList -> {
                try {
                    Object chunkStream = mPosListGetStream.invoke(posList);
                    if (chunkStream instanceof Stream<?> cs) {
                        // The cast assumes elements are ChunkPos; anything else throws
                        // ClassCastException lazily while the caller consumes the stream.
                        return cs.map(o -> (ChunkPos) o);
                    }
                    return Stream.empty();
                } catch (ReflectiveOperationException e) {
                    return Stream.empty();
                }
            });
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Stream.empty();
        }
    }

    private static void ensureResolved() {
        // Double-checked locking: this fast path skips the lock once resolution has completed.
        if (resolved) return;
        synchronized (ClaimsBridge.class) {
            if (resolved) return;
            try {
                Class<?> apiCls = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
                mGetApi = apiCls.getMethod("get", net.minecraft.server.MinecraftServer.class);
                mGetClaimsManager = apiCls.getMethod("getServerClaimsManager");

                Class<?> claimsManagerCls = Class.forName("xaero.pac.common.claims.api.IClaimsManagerAPI");
                mHasPlayerInfo = claimsManagerCls.getMethod("hasPlayerInfo", UUID.class);
                mGetPlayerInfo = claimsManagerCls.getMethod("getPlayerInfo", UUID.class);

                Class<?> serverClaimsManagerCls = Class.forName("xaero.pac.common.server.claims.api.IServerClaimsManagerAPI");
                mGetPlayerInfoStream = serverClaimsManagerCls.getMethod("getPlayerInfoStream");

                Class<?> playerInfoCls = Class.forName("xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI");
                mGetPlayerId = playerInfoCls.getMethod("getPlayerId");
                mGetDimension = playerInfoCls.getMethod("getDimension", Identifier.class);

                Class<?> dimCls = Class.forName("xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI");
                mDimGetStream = dimCls.getMethod("getStream");

                Class<?> posListCls = Class.forName("xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI");
                mPosListGetStream = posListCls.getMethod("getStream");
                available = true;
                System.out.println("[OpenTrade] Open Parties And Claims detected — wealth tracking enabled.");
            } catch (Throwable t) {
                available = false;
                System.out.println("[OpenTrade] Open Parties And Claims not detected — wealth tracking disabled. (" + t + ")");
            } finally {
                // Set in finally so the probe runs at most once, even when it fails.
                resolved = true;
            }
        }
    }
}
