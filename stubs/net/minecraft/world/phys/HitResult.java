// Stand-in for Minecraft's HitResult (host API): what the crosshair points at.
package net.minecraft.world.phys;

public abstract class HitResult {}
