// Stand-in for the freshness helper of the calories mod (another mod): only what Open Trade calls, plus stamping for the host.
package net.sysania.calories.spoilage;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/** A stack carries the game time it was made at; its freshness falls linearly from 1 to 0 over the shelf life. */
public final class FoodFreshnessHelper {
    public static final DataComponentType<Long> CREATED_TIME = new DataComponentType<>("calories:created", Codec.LONG);
    /** Five game days. */
    public static final long SHELF_LIFE_TICKS = 24000L * 5;

    private FoodFreshnessHelper() {}

    public static void setCreatedTime(ItemStack stack, long gameTime) {
        stack.set(CREATED_TIME, gameTime);
    }

    public static boolean hasCreatedTime(ItemStack stack) {
        return stack.has(CREATED_TIME);
    }

    /** 1 when fresh, 0 when spoiled; a stack without a creation time stays fresh. */
    public static float getFreshness(ItemStack stack, long worldTime) {
        Long created = stack.get(CREATED_TIME);
        if (created == null) return 1f;
        float left = 1f - (float) (worldTime - created) / SHELF_LIFE_TICKS;
        return Math.max(0f, Math.min(1f, left));
    }
}
