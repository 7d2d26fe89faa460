// Stand-in for Minecraft's RenderPipelines (host API): only what Open Trade calls.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {}

    /** A named pipeline; nothing is drawn with it. */
    public record Pipeline(String name) {}
}
