// Stand-in for Minecraft's DataFixTypes (host API): no data fixing is done here.
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL }
