// Stand-in for Minecraft's Level (host API): block states and block entities by position, sounds and block events kept so they can be read.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_nether"));

    public record PlayedSound(BlockPos pos, SoundEvent sound) {}

    public record BlockEventRecord(BlockPos pos, Block block, int type, int data) {}

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> states = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.create();
    protected long gameTime;
    public final List<Entity> entities = new ArrayList<>();
    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<BlockEventRecord> blockEvents = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    @Nullable public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }
    public RandomSource getRandom() { return random; }

    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    @Nullable public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.BUILTIN; }

    public net.minecraft.world.clock.ClockManager clockManager() { return new net.minecraft.world.clock.ClockManager(this); }

    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }

    public Map<BlockPos, BlockState> blockStates() { return states; }

    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }

    /**
     * Puts a block; when the block changes, the old block entity is removed, the old block is told
     * (on a server level) and the new block's entity is created.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        // Flags are not read here: a change that keeps the block only swaps the stored state,
        // while the real level uses the flags to send neighbour and client updates.
        if (old.getBlock() == state.getBlock()) {
            states.put(pos, state);
            BlockEntity be = blockEntities.get(pos);
            if (be != null) be.setBlockState(state);
            return true;
        }
        BlockEntity oldBe = blockEntities.remove(pos);
        if (state.getBlock() == Blocks.AIR) states.remove(pos);
        else states.put(pos, state);
        if (oldBe != null) oldBe.setRemoved();
        if (this instanceof ServerLevel sl) old.affectNeighborsAfterRemoval(sl, pos, false);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) addBlockEntity(be);
        }
        return true;
    }

    /**
     * Always leaves air and ignores the piston flag; the real method leaves the position's fluid
     * as a block and passes the piston flag on.
     */
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    /** Places a block entity as a loaded chunk does: given its level, then no longer removed. */
    public void addBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
        be.setLevel(this);
        be.clearRemoved();
    }

    /**
     * Every entity is kept and true returned; the real level can refuse one, such as an entity
     * with a duplicate UUID.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /**
     * Only the position and sound are recorded; nothing reaches players, and the excluded player,
     * volume and pitch are dropped.
     */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(pos, sound));
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        blockEvents.add(new BlockEventRecord(pos, block, type, data));
    }
}
