// Stand-in for Minecraft's Options (host API): only what Open Trade calls.
package net.minecraft.client;

public class Options {
    public boolean advancedItemTooltips;
}
