// Stand-in for Minecraft's SoundEvent (host API): a named sound.
package net.minecraft.sounds;

public record SoundEvent(String name) {}
