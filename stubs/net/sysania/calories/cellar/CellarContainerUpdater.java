// Stand-in for the cellar updater of the calories mod (another mod): only what Open Trade calls, updates kept readable.
package net.sysania.calories.cellar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Containers whose cellar state is to be recomputed, in the order they were scheduled. */
public final class CellarContainerUpdater {
    public static final List<Update> SCHEDULED = new ArrayList<>();

    private CellarContainerUpdater() {}

    public static void scheduleUpdate(ServerLevel level, BlockPos pos) {
        SCHEDULED.add(new Update(level, pos));
    }

    public record Update(ServerLevel level, BlockPos pos) {}
}
