// Stand-in for Minecraft's MouseHandler (host API): only what Open Trade calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean rightPressed;

    /**
     * Always false here; the game reports the held right button.
     */
    public boolean isRightPressed() { return rightPressed; }
}
