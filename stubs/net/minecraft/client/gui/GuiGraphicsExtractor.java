// Stand-in for Minecraft's GuiGraphicsExtractor (host API): only what Open Trade calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Draws nothing: keeps the text it is given, in order, and the last tooltip, so they can be read. */
public class GuiGraphicsExtractor {
    public final List<String> texts = new ArrayList<>();
    public final List<String> tooltip = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        texts.add(text.getString());
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip.clear();
        for (Component line : lines) tooltip.add(line.getString());
    }

    /** Host: true when some text shown contains the given part. */
    public boolean shows(String part) {
        for (String t : texts) if (t.contains(part)) return true;
        return false;
    }
}
