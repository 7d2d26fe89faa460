// Stand-in for Minecraft's ChestRenderer (host API): only what Open Trade calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** The vanilla chest renderer; draws nothing here. */
public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    public ChestRenderer(BlockEntityRendererProvider.Context context) {
    }
}
