// Stand-in for Minecraft's Font (host API): only what Open Trade calls.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** 6 px a character; a formatting code ("§" and the letter after it) takes no room. */
    public int width(String text) {
        // A fixed 6 px per character here; the game's font uses each glyph's own width.
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') i++;
            else n++;
        }
        return n * CHAR_WIDTH;
    }
}
