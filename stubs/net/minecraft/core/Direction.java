// Stand-in for Minecraft's Direction (host API): only what Open Trade calls.
package net.minecraft.core;

public enum Direction { DOWN, UP, NORTH, SOUTH, WEST, EAST }
