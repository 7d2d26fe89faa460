// Stand-in for Minecraft's ChunkStatus (host API): every chunk here is complete.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
