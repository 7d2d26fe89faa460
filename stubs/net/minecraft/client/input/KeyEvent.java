// Stand-in for Minecraft's KeyEvent (host API): only what Open Trade calls.
package net.minecraft.client.input;

/** A key press: GLFW key code (256 is Escape, 259 Backspace, 69 the inventory key E), scancode, modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ESCAPE = 256;
    public static final int BACKSPACE = 259;

    public KeyEvent(int key) { this(key, 0, 0); }

    public boolean isEscape() { return key == ESCAPE; }
}
