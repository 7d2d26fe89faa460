// Stand-in for Minecraft's ServerChunkCache (host API): every chunk is loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /**
     * Ignores status and load; Minecraft's gives null for an unloaded chunk when load is false.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return level.getChunk(x, z); }
}
