// Stand-in for Minecraft's LivingEntity (host API).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity implements ContainerUser {
    protected LivingEntity(Level level, UUID uuid, String name) { super(level, uuid, name); }

    @Override public LivingEntity getLivingEntity() { return this; }
}
