/*
 * Lays out and draws a thin vertical scrollbar at a panel's right edge. layout turns a scroll
 * offset and the visible and total counts into a Geometry. render and the hit tests use that
 * Geometry, and scrollFromThumbTop maps a dragged thumb back to an offset.
 */
package net.sysania.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class PanelListScrollbar {
    static final int WIDTH = 4;
    static final int GAP = 2;

    private PanelListScrollbar() {
    }

    /** Left edge of the scrollbar strip (4px inset from panel edge, then the strip width). */
    static int trackX(int panelRight) {
        // For example, panelRight 200 gives 192, and listRight then gives 190.
        return panelRight - 4 - WIDTH;
    }

    /**
     * Right edge for list rows/cards: panel inset (4) + scrollbar (4) + gap (2) =
     * 10px total.
     */
    static int listRight(int panelRight) {
        return trackX(panelRight) - GAP;
    }

    static Geometry layout(int panelRight, int contentTop, int contentBottom, int scroll, int visible, int total) {
        int maxScroll = Math.max(0, total - visible);
        int h = Math.max(1, contentBottom - contentTop);
        int x = trackX(panelRight);
        // The thumb length follows visible/total, with an 8 px floor. For example, h 100, visible
        // 5 and total 20 give a thumb of 25 and a travel of 75, so scroll 5 of maxScroll 15 puts
        // the thumb 25 below the top.
        int thumbH = maxScroll == 0 ? h : Math.max(8, (h * visible) / Math.max(1, total));
        // The 8 px floor can make the thumb longer than a short track, so it is capped at h.
        if (thumbH > h) {
            thumbH = h;
        }
        int travel = h - thumbH;
        int thumbY = contentTop + (maxScroll == 0 || travel <= 0 ? 0 : (travel * scroll) / maxScroll);
        return new Geometry(x, contentTop, h, thumbY, thumbH, maxScroll);
    }

    static void render(GuiGraphicsExtractor graphics, Geometry geo) {
        if (!geo.visible()) {
            return;
        }
        graphics.fill(geo.x(), geo.y(), geo.x() + WIDTH, geo.y() + geo.h(), 0xFF272A30);
        graphics.fill(geo.x(), geo.thumbY(), geo.x() + WIDTH, geo.thumbY() + geo.thumbH(), 0xFF50C040);
    }

    static int clampScroll(int scroll, int visible, int total) {
        return Math.max(0, Math.min(Math.max(0, total - visible), scroll));
    }

    static int scrollFromThumbTop(Geometry geo, double thumbTopY) {
        int travel = geo.h() - geo.thumbH();
        if (travel <= 0 || geo.maxScroll() <= 0) {
            return 0;
        }
        // This reverses layout: a thumb top 50 below the track, with travel 75 and maxScroll 15,
        // gives 10, which is then clamped to the range 0..maxScroll.
        double rel = (thumbTopY - geo.y()) / travel;
        int s = (int) Math.round(rel * geo.maxScroll());
        return Math.max(0, Math.min(geo.maxScroll(), s));
    }

    record Geometry(int x, int y, int h, int thumbY, int thumbH, int maxScroll) {
        boolean visible() {
            return maxScroll > 0;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx < x + WIDTH && my >= y && my < y + h;
        }

        boolean thumbContains(double mx, double my) {
            return mx >= x && mx < x + WIDTH && my >= thumbY && my < thumbY + thumbH;
        }

    }
}
