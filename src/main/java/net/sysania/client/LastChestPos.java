/*
 * Holds one nullable chest position in a static field; set may store null, and get returns null
 * until a position is set.
 */
package net.sysania.client;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** Client-side cache of the player's last-interacted-with chest. */
public final class LastChestPos {
    @Nullable
    private static BlockPos pos;

    public static void set(@Nullable BlockPos p) { pos = p; }

    @Nullable
    public static BlockPos get() { return pos; }
}
