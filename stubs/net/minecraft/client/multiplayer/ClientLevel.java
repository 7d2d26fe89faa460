// Stand-in for Minecraft's ClientLevel (host API): only what Open Trade calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The client's view of the level its player is in: blocks, block entities and time are the server level's. */
public class ClientLevel extends Level {
    private final ServerPlayer viewer;

    public ClientLevel(ServerPlayer viewer) {
        super(viewer.level().dimension(), true);
        this.viewer = viewer;
    }

    /**
     * Reads the server level live, unlike Minecraft's packet-fed copy.
     */
    @Override public ResourceKey<Level> dimension() { return viewer.level().dimension(); }
    @Override public long getGameTime() { return viewer.level().getGameTime(); }
    @Override public BlockState getBlockState(BlockPos pos) { return viewer.level().getBlockState(pos); }
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return viewer.level().getBlockEntity(pos); }
}
