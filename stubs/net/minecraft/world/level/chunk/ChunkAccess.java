// Stand-in for Minecraft's ChunkAccess (host API).
package net.minecraft.world.level.chunk;

public abstract class ChunkAccess {}
