// Stand-in for Minecraft's FeatureFlagSet (host API).
package net.minecraft.world.flag;

public final class FeatureFlagSet {}
