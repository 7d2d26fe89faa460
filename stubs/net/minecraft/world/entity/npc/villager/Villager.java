// Stand-in for Minecraft's Villager (host API).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(Level level) { super(level, "Villager"); }
}
