// Stand-in for Minecraft's BlockEntityRendererProvider (host API): only what Open Trade calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Context is empty here; Minecraft's holds models, font and dispatchers.
 */
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a renderer is built from; nothing is needed without drawing. */
    class Context {
    }
}
