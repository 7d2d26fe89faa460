// Stand-in for Minecraft's ContainerUser (host API): whoever opens a container.
package net.minecraft.world.entity;

public interface ContainerUser {
    LivingEntity getLivingEntity();
}
