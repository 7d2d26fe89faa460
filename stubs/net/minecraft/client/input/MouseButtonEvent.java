// Stand-in for Minecraft's MouseButtonEvent (host API): only what Open Trade calls.
package net.minecraft.client.input;

/** A mouse press or release at (x, y) in GUI pixels; button 0 is left, 1 right. */
public record MouseButtonEvent(double x, double y, int button) {
}
