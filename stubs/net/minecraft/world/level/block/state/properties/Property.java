// Stand-in for Minecraft's Property (host API): a named block state property.
package net.minecraft.world.level.block.state.properties;

/**
 * Unlike Minecraft's Property, this one has no list of allowed values.
 */
public record Property<T>(String name, Class<T> type) {}
