// Stand-in for Minecraft's Potion (host API): a named potion.
package net.minecraft.world.item.alchemy;

public record Potion(String name) {}
