// Stand-in for NeoForge's BlockEvent (loader): only what Open Trade calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A block event on the game bus. */
public abstract class BlockEvent extends Event {
    private final BlockPos pos;

    /**
     * Drops level and state, which NeoForge keeps for getLevel and getState.
     */
    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** Posted before a player breaks a block; a canceled event keeps the block. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }
}
