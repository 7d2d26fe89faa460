// Stand-in for Minecraft's CharacterEvent (host API): only what Open Trade calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) { this(codepoint, 0); }
}
