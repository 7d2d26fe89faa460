// Stand-in for Minecraft's BlockEntityRenderer (host API): only what Open Trade calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Renders nothing here; kept as the type a provider makes. */
public interface BlockEntityRenderer<T extends BlockEntity> {
}
