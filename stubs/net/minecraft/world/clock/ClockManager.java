// Stand-in for Minecraft's ClockManager (host API): a level's clocks, here read from its game time.
package net.minecraft.world.clock;

import net.minecraft.world.level.Level;

public class ClockManager {
    private final Level level;

    public ClockManager(Level level) { this.level = level; }

    public long getTime() { return level.getGameTime(); }
}
