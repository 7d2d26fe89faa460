// Stand-in for Minecraft's Timeline (host API): a repeating period of game time.
package net.minecraft.world.timeline;

import net.minecraft.world.clock.ClockManager;

public record Timeline(int periodTicks) {
    public int getPeriodCount(ClockManager clocks) { return (int) (clocks.getTime() / periodTicks); }
}
