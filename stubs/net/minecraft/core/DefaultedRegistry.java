// Stand-in for Minecraft's DefaultedRegistry (host API): a registry whose unknown ids give a default value.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {}
