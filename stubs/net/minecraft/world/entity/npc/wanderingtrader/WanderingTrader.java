// Stand-in for Minecraft's WanderingTrader (host API).
package net.minecraft.world.entity.npc.wanderingtrader;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    public WanderingTrader(Level level) { super(level, "Wandering Trader"); }
}
